/*
 * Runs the player's home screen. It binds to MusicService for playback and drives the seek bar,
 * the play/pause toggle, the song title and the elapsed-time label. It also builds the tabbed
 * pager of list fragments. On creation it fetches a JSON config from a decrypted URL. Whether the
 * fetch completes or throws, loadConfig applies it: ad managers, search settings, per-country
 * feature flags with weekend and first-day overrides, interstitial counters and rating prompts,
 * then the storage permission check that gates the pager. Flags are kept as live, normal and today
 * values so that onResume can re-derive them through refreshDayState when the calendar day
 * changes.
 */
package com.zalmedor.musicplayer.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.ads.AudienceNetworkAds;
import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.AdBannerRotator;
import com.zalmedor.musicplayer.AdConsentManager;
import com.zalmedor.musicplayer.AesCrypto;
import com.zalmedor.musicplayer.HomePagerAdapter;
import com.zalmedor.musicplayer.InterstitialAdManager;
import com.zalmedor.musicplayer.JsonFetchTask;
import com.zalmedor.musicplayer.MusicService;
import com.zalmedor.musicplayer.NativeAdManager;
import com.zalmedor.musicplayer.Track;
import com.zalmedor.musicplayer.soundcloud.AlbumListFragment;
import com.zalmedor.musicplayer.soundcloud.ArtistListFragment;
import com.zalmedor.musicplayer.soundcloud.FileBrowserFragment;
import com.zalmedor.musicplayer.soundcloud.HelpFragment;
import com.zalmedor.musicplayer.soundcloud.SearchFragment;
import com.rating.dialog.RateDialog;
import com.rating.dialog.RateDialog.RateAction;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Also serves as a MediaController.MediaPlayerControl. Playback calls are forwarded to the bound
 * service, and position, duration and playing state report 0 or false while it is unbound.
 */
public class HomeActivity extends FragmentActivity implements MediaController.MediaPlayerControl {
    private ViewPager pager;

    private HomePagerAdapter pagerAdapter;

    /**
     * Set only in onServiceConnected. It is null before the first connection and after onDestroy
     * or quit, so every use checks it together with serviceBound.
     */
    private MusicService musicService;

    /**
     * Doubles as a guard in onStart, so binding and starting the service happen only once per
     * activity instance.
     */
    private Intent serviceIntent;

    /**
     * Static so other classes can reach it through getNativeAdManager(). It stays null until
     * loadConfig has run.
     */
    private static NativeAdManager nativeAdManager;

    /**
     * Its first result element becomes config in loadConfig.
     */
    private JsonFetchTask configLoader = new JsonFetchTask();

    private ToggleButton playPauseButton;

    private SeekBar seekBar;

    private TextView songName;

    private TextView durationText;

    /**
     * Stays an empty object when the fetch or parse fails, so every key lookup in loadConfig
     * throws and each setting keeps its default.
     */
    private JSONObject config = new JSONObject();

    private AdBannerRotator adsBanner = null;

    private InterstitialAdManager interstitialAd = null;

    private AesCrypto decrypter = new AesCrypto("YOUR_AES_KEY_16B");

    /**
     * Decrypted with decrypter in onCreate to give the URL the config is fetched from.
     */
    private String encryptedUrl = "7E6EBIZzHUbqwDy8AoKvZ54DS6SlP6p8r7L/tPwymrdgj+L3pDCphACf2D0qbX8K";

    /**
     * True from onServiceConnected until onServiceDisconnected. Every playback method requires it
     * as well as a non-null musicService.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            musicService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Holds at most one polling thread. updateControls and ControlsTask stop the previous one
     * before creating another, and onPause and pause stop it and clear it.
     */
    private ProgressUpdater positionUpdater = null;

    /**
     * Set in onPause so that onResume refreshes day state only when returning from a pause, not on
     * the first resume after onCreate.
     */
    public boolean paused = false;

    /**
     * Set to true by pause() and cleared when skipping to the next or previous track.
     */
    public boolean manuallyPaused = false;

    private SearchFragment searchFragment = null;

    private AlbumListFragment albumListFragment = null;

    private ArtistListFragment artistListFragment = null;

    private FileBrowserFragment fileBrowserFragment = null;

    private HelpFragment helpFragment = null;

    /**
     * Interstitial interval counted in calls to decrementShortCounter. loadConfig may replace it
     * with the config's "short" value.
     */
    protected int shortInterval = 2;

    /**
     * Interstitial interval counted in calls to decrementLongCounter. loadConfig may replace it
     * with the config's "long" value.
     */
    protected int longInterval = 6;

    public int shortCounter = shortInterval;

    public int longCounter = longInterval;

    private final String dayKey = "day";

    /**
     * Preference key holding the day key of the first launch.
     */
    private final String todayKey = "today";

    /**
     * Live search flag returned by isSearchEnabled. loadConfig sets it, and refreshDayState resets
     * it to either searchEnabledToday or searchEnabledNormal.
     */
    private boolean searchEnabled = false;

    /**
     * One-shot flag read from "shFirstClk". showFirstClickInterstitial clears it on first use.
     */
    private boolean firstClickEnabled = false;

    /**
     * When true, every resume counts down the long interstitial counter.
     */
    boolean showInterOnResume = false;

    /**
     * Read from "aWkend". When it is set and the day is Saturday or Sunday, the weekend values win
     * and first-day handling is turned off.
     */
    private boolean weekendMode = false;

    boolean rateNeverOption = true;

    private boolean showHelpTab = false;

    /**
     * Recomputed in onCreate and in refreshDayState by comparing the stored first-launch key with
     * today's key.
     */
    private boolean isFirstDay = false;

    /**
     * Download mode that applies after the first day.
     */
    private boolean downloadEnabled = false;

    /**
     * Download mode that applies on the first day. onResume compares it with downloadEnabled to
     * decide whether a restart is needed.
     */
    private boolean downloadEnabledToday = false;

    /**
     * Field initializers run in order, so this and searchEnabledToday both start as false, the
     * initial value of searchEnabled.
     */
    private boolean searchEnabledNormal = searchEnabled;

    private boolean searchEnabledToday = searchEnabled;

    private boolean showTodayMsgDownload = false;

    private String todayMessage = "";

    private String rateText = "";

    /**
     * Stored by checkStoragePermission and invoked later from onRequestPermissionsResult, once the
     * system dialog has been answered.
     */
    private PermissionCallback permissionCallback = null;

    /**
     * Lets loadConfig choose what happens after the asynchronous permission prompt: build the
     * pager, or finish the activity.
     */
    private interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    public static NativeAdManager getNativeAdManager() {
        return nativeAdManager;
    }

    public SearchFragment getSearchFragment() {
        return searchFragment;
    }

    public AlbumListFragment getAlbumListFragment() {
        return albumListFragment;
    }

    public ArtistListFragment getArtistListFragment() {
        return artistListFragment;
    }

    public FileBrowserFragment getFileBrowserFragment() {
        return fileBrowserFragment;
    }

    public HelpFragment getHelpFragment() {
        return helpFragment;
    }


    public boolean isSearchEnabled() {
        return searchEnabled;
    }


    public boolean isShowHelpTab() {
        return showHelpTab;
    }


    public boolean isShowTodayMsgDownload() {
        return showTodayMsgDownload;
    }


    public String getTodayMessage() {
        return todayMessage;
    }


    /**
     * Year, zero-based month and day of month joined with dashes, so that no two days share a
     * key. It is only ever compared for equality with the stored value.
     */
    public String getTodayKey() {
        return "" + Calendar.getInstance().get(Calendar.YEAR) + "-" + Calendar.getInstance().get(Calendar.MONTH) + "-" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Published in SharedState so that other classes can reach this activity.
        SharedState.homeActivity = this;

        // Created here, before the config arrives, because loadConfig calls many setters on it.
        // The other list fragments are created only in tabsInit, after the permission check.
        searchFragment = new SearchFragment();

        rateText = getString(R.string.rate_text);

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // An empty result means no launch has been recorded yet.
        String prevToday = sharedPreferences.getString(todayKey, "");

        String today = getTodayKey();

        // The key is written only when it is absent, and refreshDayState never writes it. It
        // therefore keeps the first launch's day, and isFirstDay is true only on that day.
        isFirstDay = Objects.equals(prevToday, "") || prevToday.equals(today);
        if (Objects.equals(prevToday, "")) {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            prefEditor.putString(todayKey, today);
            prefEditor.apply();
        }

        // Five default client ids are decrypted from fixed strings. loadConfig replaces them if
        // the "soundIdsNew" entry can be read and split.
        String[] clientsIds = new String[] {"", "", "", "", ""};

        clientsIds[0] = decrypter.decrypt("XUXs3EqAQ0ieWxhtHU5QhztAdH64+AMrSPXn+LPkzntQySICKMJwZCaPPMFQH6Cz");
        clientsIds[1] = decrypter.decrypt("IMurjRupXvTq379EXrjxaN9hjMdQCuhcDq9utB95wzZQySICKMJwZCaPPMFQH6Cz");
        clientsIds[2] = decrypter.decrypt("cXMBeiOZJJbbeZWkKiERDGHPJ+of9O/6I3TaRDObPFhQySICKMJwZCaPPMFQH6Cz");
        clientsIds[3] = decrypter.decrypt("Oy/FbYW2Wv9d8oMDBpOHwwngl+WvQlNPRobffhqiS/lQySICKMJwZCaPPMFQH6Cz");
        clientsIds[4] = decrypter.decrypt("gvWlfRukXqQJp24niq3S1OZWh83VARYraKVob38OkStQySICKMJwZCaPPMFQH6Cz");

        SearchFragment.setClientIds(clientsIds);

        seekBar = findViewById(R.id.musicSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The progress set by ProgressUpdater arrives with
                // fromUser false, so it does not seek back into the service.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        songName = findViewById(R.id.songName);

        durationText = findViewById(R.id.musicDuration);

        playPauseButton = findViewById(R.id.playPauseButton);

        // The Audience Network SDK is initialized before loadConfig creates any ad manager.
        AudienceNetworkAds.initialize(this);

        // Both paths end in loadConfig: the fetch callback on completion, or the catch block if
        // decrypting the URL, building it or starting the fetch throws. The screen therefore
        // always gets configured, with defaults if needed.
        try {
            URL url = new URL(decrypter.decrypt(encryptedUrl));
            configLoader.fetch(url, new JsonFetchTask.Callback() {
                @Override
                public void onComplete() {
                    loadConfig();
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            loadConfig();
        }
    }


    /**
     * tabsInit must run first so that the fragment getters return the new instances before the
     * adapter is attached and the tabs are linked to the pager.
     */
    private void setupPager() {
        tabsInit();

        pager = findViewById(R.id.pager);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        tabLayout.setupWithViewPager(pager);
    }


    private void tabsInit() {
        albumListFragment = new AlbumListFragment();

        artistListFragment = new ArtistListFragment();

        fileBrowserFragment = new FileBrowserFragment();

        helpFragment = new HelpFragment();
    }


    /**
     * Every key is read in its own try block. A missing or mistyped key leaves that setting at its
     * current value and does not stop the keys that follow.
     */
    private void loadConfig() {
        config = new JSONObject();
        try {
            // If getResult fails or is empty, the exception is printed and config stays an empty
            // object.
            config = configLoader.getResult().getJSONObject(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The consent callback needs a final reference. It captures this local, which points to
        // the same object config holds at this moment.
        final JSONObject snapshot = config;

        adsBanner = new AdBannerRotator(HomeActivity.this, findViewById(R.id.ads), findViewById(R.id.ads_cross));
        interstitialAd = new InterstitialAdManager(this);
        nativeAdManager = new NativeAdManager(this);

        adsBanner.loadConfig(config);
        nativeAdManager.parseConfig(config);

        // The interstitial load and first banner happen here when initialize returns true, and
        // inside onInitialized when that callback fires.
        if (AdConsentManager.initialize(this, config, new AdConsentManager.InitCallback() {
            @Override
            public void onInitialized() {
                interstitialAd.load(snapshot, findViewById(R.id.loading));
                adsBanner.showNext();
            }
        })) {
            interstitialAd.load(config, findViewById(R.id.loading));
            adsBanner.showNext();
        }

        // The default separator is a single space. String.split treats the value as a regular
        // expression, so "a b c" gives three client ids.
        String split = " ";
        try {
            split = config.getString("split");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The country-specific string from "soundIdsNew" is split into the id array. It
            // replaces the five defaults set in onCreate.
            String clIdl = JsonFetchTask.getLocalizedStringForCountry(config.getJSONObject("soundIdsNew"), this);
            String[] clIdls = clIdl.split(split);

            SearchFragment.setClientIds(clIdls);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String filters = config.getString("filters");
            // Semicolon-separated words, so "x;y" blocks two words.
            String[] filterList = filters.split(";");
            searchFragment.setBlockedWords(filterList);
        } catch (Exception ignored) {
        }

        try {
            String resultLimit = config.getString("limit");
            searchFragment.setResultLimit(resultLimit);
        } catch (Exception ignored) {
        }

        try {
            int maxSimultaneous = config.getInt("mxSim");
            searchFragment.setMaxSimultaneous(maxSimultaneous);
        } catch (Exception ignored) {
        }

        try {
            int errorThreshold = config.getInt("failCountDiag");
            searchFragment.setErrorThreshold(errorThreshold);
        } catch (Exception ignored) {
        }

        try {
            String errorMsg = JsonFetchTask.getLocalizedString(config.getJSONObject("errMsg"));
            searchFragment.setErrorText(errorMsg);
        } catch (Exception ignored) {
        }

        try {
            String mErrorMsg = JsonFetchTask.getLocalizedString(config.getJSONObject("mulErr"));
            searchFragment.setMultiErrorText(mErrorMsg);
        } catch (Exception ignored) {
        }

        try {
            int adPos = config.getInt("natSiz");
            searchFragment.setAdPosition(adPos);
        } catch (Exception ignored) {
        }

        try {
            int adIndex = config.getInt("natSizTop");
            searchFragment.setAdIndex(adIndex);
        } catch (Exception ignored) {
        }

        try {
            int adStep = config.getInt("natStep");
            searchFragment.setAdInterval(adStep);
        } catch (Exception ignored) {
        }

        try {
            boolean natTop = config.getBoolean("natTop");
            searchFragment.setShowAd(natTop);
        } catch (Exception ignored) {
        }

        try {
            showInterOnResume = config.getBoolean("showInterOnResume");
        } catch (Exception ignored) {
        }

        try {
            // Only the exact string "true" enables download. Any other value, including "TRUE",
            // gives false. Both the normal and today fields are set, so the modes agree unless
            // later overrides change them.
            boolean getMode = JsonFetchTask.getLocalizedStringForCountry(config.getJSONObject("shGet"), this).equals("true");
            searchFragment.setDownloadMode(getMode);

            downloadEnabled = getMode;
            downloadEnabledToday = getMode;
        } catch (Exception ignored) {
        }

        try {
            // Compared with "true" exactly. Both backup fields take the same value, so search
            // counts as unchanged across days unless a weekend or first-day override differs.
            searchEnabled = JsonFetchTask.getLocalizedStringForCountry(config.getJSONObject("shSearch"), this).equals("true");
            searchEnabledNormal = searchEnabled;
            searchEnabledToday = searchEnabled;
        } catch (Exception ignored) {
        }
try {
    boolean txtDw = config.getBoolean("txtDw");
    searchFragment.setTitleClickable(txtDw);
} catch (Exception ignored) {
}

        try {
            weekendMode = config.getBoolean("aWkend");
        } catch (Exception ignored) {
        }

        try {
            firstClickEnabled = config.getBoolean("shFirstClk");
        } catch (Exception ignored) {
        }
try {
    String artFrom = config.getString("filedataArtLg");
    searchFragment.setArtworkFromSize(artFrom);
} catch (Exception ignored) {
}

try {
    String artTo = config.getString("filedataArtLgRpl");
    searchFragment.setArtworkToSize(artTo);
} catch (Exception ignored) {
}

try {
    String dName = config.getString("filedataDefName");
    searchFragment.setDefaultAlbum(dName);
} catch (Exception ignored) {
}

try {
    String dPath = config.getString("filesDir");
    searchFragment.setDownloadSubdir(dPath);
} catch (Exception ignored) {
}


try {
    showHelpTab = config.getBoolean("shHelpTab");
} catch (Exception ignored) {
}
        // Weekend overrides first force search and download on, then take the "wkend" values if
        // present. They also clear isFirstDay, so the "Tday" keys below are skipped on weekends.
        if (weekendMode && isWeekend()) {
            isFirstDay = false;

            searchFragment.setDownloadMode(true);

            downloadEnabled = true;

            downloadEnabledToday = true;

            searchEnabled = true;

            searchEnabledNormal = true;

            searchEnabledToday = true;

            if (config.has("wkend")) {
                JSONObject weekendConfig = null;

                try {
                    weekendConfig = config.getJSONObject("wkend");
                } catch (Exception ignored) {
                }

                if (weekendConfig != null) {
                    try {
                        boolean getModeW = JsonFetchTask.getLocalizedStringForCountry(weekendConfig.getJSONObject("shGet"), this).equals("true");
                        searchFragment.setDownloadMode(getModeW);

                        downloadEnabled = getModeW;
                        downloadEnabledToday = getModeW;
                    } catch (Exception ignored) {
                    }

                    try {
                        searchEnabled = JsonFetchTask.getLocalizedStringForCountry(weekendConfig.getJSONObject("shSearch"), this).equals("true");
                        searchEnabledNormal = searchEnabled;
                        searchEnabledToday = searchEnabled;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // First-day values change only the *Today fields and the live flags. downloadEnabled and
        // searchEnabledNormal keep the normal values that refreshDayState falls back to.
        if (isFirstDay) {
            try {
                boolean getTmode = JsonFetchTask.getLocalizedStringForCountry(config.getJSONObject("shGetTday"), this).equals("true");
                searchFragment.setDownloadMode(getTmode);
                // The value is read back from the fragment after setting it, so
                // downloadEnabledToday matches what the fragment actually holds.
                downloadEnabledToday = searchFragment.isDownloadMode();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                searchEnabled = JsonFetchTask.getLocalizedStringForCountry(config.getJSONObject("shSearchTday"), this).equals("true");
                searchEnabledToday = searchEnabled;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                showTodayMsgDownload = config.getBoolean("showTdayMsgDw");
            } catch (Exception ignored) {
            }

            try {
                todayMessage = JsonFetchTask.getLocalizedStringForCountry(config.getJSONObject("msgTday"), this);
                // The first-day message is shown only when search or download ended up disabled,
                // and only if the message is not empty.
                if (!searchEnabled || !searchFragment.isDownloadMode()) {
                    if (!(todayMessage == null || todayMessage.isEmpty())) {
                        new AlertDialog.Builder(this).setMessage(todayMessage)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            longInterval = config.getInt("long");
            // The counter is reset to the new interval so the first cycle already uses the
            // configured value and not the default.
            longCounter = longInterval;
        } catch (Exception ignored) {
        }

        try {
            shortInterval = config.getInt("short");
            shortCounter = shortInterval;
        } catch (Exception ignored) {
        }

        try {
            rateText = JsonFetchTask.getLocalizedString(config.getJSONObject("rtMsg"));
        } catch (Exception ignored) {
        }

        // The default of 5 is passed to showAfter for the startup rating prompt.
        int rtTras = 5;

        try {
            rtTras = config.getInt("rtTras");
        } catch (Exception ignored) {
        }

        int rtMax = 4;

        try {
            rtMax = config.getInt("rtMax");
        } catch (Exception ignored) {
        }

        // Saved in SharedState so that rateApp and showFullRateDialog reuse the same cap later.
        SharedState.rateMaxPrompts = rtMax;

        try {
            rateNeverOption = config.getBoolean("rtNev");
        } catch (Exception ignored) {
        }

        RateAction defaultRtAc = RateAction.SEND_MAIL;

        String rtAc = "mail";

        try {
            rtAc = config.getString("rtAc");
        } catch (Exception ignored) {
        }

        // Only "dialog" selects the in-app comment dialog. Any other value, or a missing key,
        // falls back to sending mail.
        switch (rtAc) {
            case "dialog":
                defaultRtAc = RateAction.SHOW_COMMENT_DIALOG;
                break;

            default:
                defaultRtAc = RateAction.SEND_MAIL;
                break;
        }

        SharedState.feedbackType = defaultRtAc;

        new RateDialog(this, "feedback@mail.example").setMaxPrompts(rtMax)
                .setTitle(getResources().getString(R.string.rate_title))
                .setMessage(rateText)
                .setPositiveText(getResources().getString(R.string.rate_positive))
                .setNegativeText(getResources().getString(R.string.rate_negative))
                .setNeverText(getResources().getString(R.string.rate_never))
                .setHintText(getResources().getString(R.string.rate_hint))
                .setThanksText(getResources().getString(R.string.rate_thanks))
                .setMailSubject(getResources().getString(R.string.app_name) + " feedback")
                .setAction(defaultRtAc)
                .setShowNever(rateNeverOption)
                .showAfter(rtTras);

        int rtDw = 2;

        try {
            rtDw = config.getInt("rtDw");
        } catch (Exception ignored) {
        }

        // Read back by showFullRateDialog as its showAfter count, which defaults to 2.
        // rateNeverAfterDownloads becomes its showNever flag.
        SharedState.rateAfterDownloads = rtDw;

        boolean rtNevDw = false;

        try {
            rtNevDw = config.getBoolean("rtNevDw");
        } catch (Exception ignored) {
        }

        SharedState.rateNeverAfterDownloads = rtNevDw;

        // Returns true when the permission is not needed (below API 23) or already granted, and
        // the pager is then built right away. Otherwise the request runs asynchronously: a grant
        // builds the pager on the UI thread, and a denial finishes the activity.
        boolean gotPermission = checkStoragePermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupPager();
                    }
                });
            }

            @Override
            public void onDenied() {
                exitApp();
            }
        });

        if (gotPermission) {
            setupPager();
        }
    }

    private void exitApp() {
        finish();
    }


    /**
     * If the service is not bound yet, the playlist is dropped without notice.
     */
    public void setPlaylist(ArrayList<Track> playlist) {
        if (serviceBound) {
            musicService.setPlaylist(playlist);
        }
    }


    public MusicService getMusicService() {
        return musicService;
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (serviceIntent == null) {
            serviceIntent = new Intent(this, MusicService.class);
            // The service is both bound and started, so it keeps running after unbinding until
            // onDestroy or quit stops it.
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            startService(serviceIntent);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is stopped before unbinding so that playback ends with the activity. The ad
        // managers are released afterwards.
        stopService(serviceIntent);
        unbindService(serviceConnection);
        musicService = null;

        AdConsentManager.destroyAds(adsBanner, interstitialAd, nativeAdManager);
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;

        // Stopping the updater joins its thread, so no polling thread outlives the visible screen.
        if (positionUpdater != null) {
            positionUpdater.stop();
            positionUpdater = null;
        }

        AdConsentManager.pauseAds(adsBanner);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs only after a pause. refreshDayState first applies today's or the normal flags to
        // searchEnabled and the search fragment.
        if (paused) {
            paused = false;

            refreshDayState();

            // The lists are reloaded when still on the first day or when both flag pairs match.
            // Example: first-day download true and normal false; on the next day isFirstDay is
            // false, 'false == true' fails, and the user is told to restart, after which the
            // activity finishes.
            if (isFirstDay || (
                    downloadEnabled == downloadEnabledToday &&
                            searchEnabledNormal == searchEnabledToday)) {
                reloadLists();
            } else {
                new AlertDialog.Builder(this).setMessage(getString(R.string.need_restart))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                exitApp();
                            }
                        }).show();
            }
        }

        try {
            updateControls();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdConsentManager.resumeAds(adsBanner);

        // Each resume counts down the long counter, so with an interval of 6 the seventh resume
        // shows an interstitial.
        if (showInterOnResume) {
            decrementLongCounter();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Applies the same first-day test as onCreate but never writes the preference. It then
     * switches the live search flag and the fragment's download mode to either the today values or
     * the normal values.
     */
    private void refreshDayState() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        String prevToday = sharedPreferences.getString(todayKey, "");
        String today = getTodayKey();

        isFirstDay = Objects.equals(prevToday, "") || prevToday.equals(today);

        if (weekendMode && isWeekend()) {
            isFirstDay = false;
        }

        if (isFirstDay) {
            searchEnabled = searchEnabledToday;
            searchFragment.setDownloadMode(downloadEnabledToday);
        } else {
            searchEnabled = searchEnabledNormal;
            searchFragment.setDownloadMode(downloadEnabled);
        }
    }


    /**
     * Uses the device's default Calendar, so the weekend test follows the local time zone.
     */
    private boolean isWeekend() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }


    @Override
    public boolean canPause() {
        return true;
    }


    @Override
    public boolean canSeekBackward() {
        return true;
    }


    @Override
    public boolean canSeekForward() {
        return true;
    }


    @Override
    public int getAudioSessionId() {
        return 0;
    }


    @Override
    public int getBufferPercentage() {
        return 0;
    }


    @Override
    public int getCurrentPosition() {
        // Reports 0 whenever playback is not active, rather than the paused position.
        if (musicService != null && serviceBound && musicService.isPlaying()) {
            return musicService.getPosition();
        } else {
            return 0;
        }
    }


    @Override
    public int getDuration() {
        // Also returns 0 while paused or unbound. ProgressUpdater feeds this value to the seek bar
        // maximum.
        if (musicService != null && serviceBound && musicService.isPlaying()) {
            return musicService.getDuration();
        } else {
            return 0;
        }
    }


    @Override
    public boolean isPlaying() {
        if (musicService != null && serviceBound) {
            return musicService.isPlaying();
        } else {
            return false;
        }
    }


    @Override
    public void pause() {
        if (musicService != null && serviceBound) {
            // Marks the pause as user-requested and stops the position polling, so the
            // elapsed-time label stops updating.
            manuallyPaused = true;
            musicService.pause();

            if (positionUpdater != null) {
                positionUpdater.stop();
                positionUpdater = null;
            }
        }
    }


    @Override
    public void seekTo(int pos) {
        if (musicService != null && serviceBound) {
            musicService.seekTo(pos);
        }
    }


    @Override
    public void start() {
        if (musicService != null && serviceBound) {
            musicService.resume();
        }
    }


    private void playNextTrack() {
        if (musicService != null && serviceBound) {
            // Skipping resets manuallyPaused, and updateControls then refreshes the toggle, the
            // title and the polling for the new track.
            musicService.playNext();
            manuallyPaused = false;
            updateControls();
        }
    }


    private void playPrevTrack() {
        if (musicService != null && serviceBound) {
            musicService.playPrevious();
            manuallyPaused = false;
            updateControls();
        }
    }


    public void prevTrack(View v) {
        playPrevTrack();
    }


    public void nextTrack(View v) {
        playNextTrack();
    }


    public void playPause(View v) {
        // A ToggleButton has already flipped its state when its click handler runs, so checked
        // means the user asked to play.
        if (playPauseButton.isChecked()) {
            start();
        } else {
            pause();
        }

        // Called after start or pause so that the toggle and title reflect the service state,
        // either immediately or after ControlsTask's delay.
        updateControls();
    }


    /**
     * System.exit ends the process directly, so onDestroy's unbind and ad cleanup do not run on
     * this path.
     */
    public void quit(View v) {

        stopService(serviceIntent);
        musicService = null;
        System.exit(0);
    }


    /**
     * When playing, the UI updates at once and a fresh polling thread replaces the old one.
     * Otherwise ControlsTask waits half a second and checks again, giving a just-started track
     * time to report playing.
     */
    public void updateControls() {
        if (isPlaying()) {
            playPauseButton.setChecked(true);
            if (musicService != null && serviceBound) {
                if (musicService.getCurrentTrack() != null) {
                    songName.setText(musicService.getCurrentTrack().getTitle());
                }
            }

            if (positionUpdater != null) positionUpdater.stop();
            positionUpdater = new ProgressUpdater();
        } else {
            new ControlsTask().execute((Void) null);
        }
    }

    /**
     * Its thread starts in the constructor and loops until stop() clears running. It sleeps for
     * one second, reads the position and duration, and posts the time label to the UI thread.
     */
    class ProgressUpdater {
        private Thread thread = null;

        private final AtomicBoolean running = new AtomicBoolean(true);

        public ProgressUpdater() {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running.get()) {
                        int currentPosition = 0;
                        try {
                            // An interrupted sleep throws. The exception is printed and the thread
                            // ends, as if stop() had been called.
                            Thread.sleep(1000);
                            currentPosition = getCurrentPosition();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        final int currentPositionFinal = currentPosition;

                        int duration = getDuration();

                        seekBar.setMax(duration);
                        seekBar.setProgress(currentPositionFinal);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Milliseconds are converted to minutes and seconds. Example:
                                // 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as
                                // "2:05" because of the padding zero.
                                int minutes = currentPositionFinal / 60000;
                                int seconds = (currentPositionFinal / 1000) % 60;
                                durationText.setText(minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
                            }
                        });
                    }
                }
            });

            thread.start();
        }

        /**
         * Join waits for the current one-second sleep to finish, so the caller may block for up to
         * about a second.
         */
        public void stop() {
            running.set(false);

            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            thread = null;
        }
    }

    /**
     * Builds the rating dialog from the values loadConfig stored in SharedState and shows it at
     * once with show(true) instead of through showAfter. No thanks text is set here.
     */
    public void rateApp(View view) {
        RateDialog rateDialog = new RateDialog(this, "feedback@mail.example");
        rateDialog.setMaxPrompts(SharedState.rateMaxPrompts)
                .setTitle(getResources().getString(R.string.rate_title))
                .setMessage(rateText)
                .setPositiveText(getResources().getString(R.string.rate_positive))
                .setNegativeText(getResources().getString(R.string.rate_negative))
                .setNeverText(getResources().getString(R.string.rate_never))
                .setHintText(getResources().getString(R.string.rate_hint))
                .setMailSubject(getResources().getString(R.string.app_name) + " feedback")
                .setAction(SharedState.feedbackType)
                .setShowNever(rateNeverOption);

        rateDialog.show(true);
    }

    /**
     * Uses the download-related count and "never" flag that loadConfig stored in SharedState,
     * unlike the startup dialog, which uses rtTras and rtNev.
     */
    public void showFullRateDialog() {
        new RateDialog(this, "feedback@mail.example").setMaxPrompts(SharedState.rateMaxPrompts)
                .setTitle(getResources().getString(R.string.rate_title))
                .setMessage(rateText)
                .setPositiveText(getResources().getString(R.string.rate_positive))
                .setNegativeText(getResources().getString(R.string.rate_negative))
                .setNeverText(getResources().getString(R.string.rate_never))
                .setHintText(getResources().getString(R.string.rate_hint))
                .setThanksText(getResources().getString(R.string.rate_thanks))
                .setMailSubject(getResources().getString(R.string.app_name) + " feedback")
                .setAction(SharedState.feedbackType)
                .setShowNever(SharedState.rateNeverAfterDownloads)
                .showAfter(SharedState.rateAfterDownloads);
    }

    /**
     * Waits half a second off the UI thread, then rechecks playing state on the UI thread. It
     * either starts polling or unchecks the toggle.
     */
    class ControlsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            if (isPlaying()) {
                playPauseButton.setChecked(true);
                if (musicService != null && serviceBound) {
                    if (musicService.getCurrentTrack() != null) {
                        songName.setText(musicService.getCurrentTrack().getTitle());
                    }
                }

                if (positionUpdater != null) positionUpdater.stop();
                positionUpdater = new ProgressUpdater();
            } else {
                playPauseButton.setChecked(false);
            }
        }
    }

    /**
     * Does nothing until loadConfig has created the interstitial manager.
     */
    public void showInterstitial() {
        System.out.println("Loading insterstitial");
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * An interstitial shows only when the counter drops below zero, so one fires every interval
     * plus one calls. With the default of 2, the counter goes 1, 0, -1, and the third call shows
     * an ad and resets it to 2.
     */
    public void decrementShortCounter() {
        shortCounter--;

        if (shortCounter < 0) {
            shortCounter = shortInterval;

            showInterstitial();
        }
    }

    /**
     * Works like decrementShortCounter with the long interval. The default of 6 means every
     * seventh call shows an interstitial.
     */
    public void decrementLongCounter() {
        longCounter--;

        if (longCounter < 0) {
            longCounter = longInterval;

            showInterstitial();
        }
    }

    /**
     * Shows an interstitial at most once per activity instance, and only if "shFirstClk" enabled
     * it.
     */
    public void showFirstClickInterstitial() {
        if (firstClickEnabled) {
            firstClickEnabled = false;

            showInterstitial();
        }
    }

    /**
     * Before tabsInit has run, the getters return null. The resulting exception is caught and
     * printed, so a resume before the permission grant does not crash.
     */
    public void reloadLists() {
        try {
            getAlbumListFragment().reloadAlbums();
            getArtistListFragment().reloadArtists();
            getFileBrowserFragment().refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkStoragePermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        permissionCallback = callback;
        // Request code 2 must match the check in onRequestPermissionsResult, or the stored
        // callback is never invoked.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial:
            // the activity finishes and a toast explains the permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionCallback != null) {
                    permissionCallback.onGranted();
                }
            } else {
                if (permissionCallback != null) {
                    permissionCallback.onDenied();
                }
                Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_LONG).show();
            }
        }
    }
}
