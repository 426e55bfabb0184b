/*
 * Searches SoundCloud for tracks, lists the results, streams a chosen track through one static
 * MediaPlayer, and saves tracks as tagged MP3 files in the public Music directory. A query from
 * the edit box or the search button goes to search, which starts a SearchTask; that task fetches
 * JSON off the UI thread and builds one row per track, tagging each row with a Track. A row's play
 * button leads to onPlayClicked and then playUrl. Its download button leads to onDownloadClicked,
 * which checks the concurrency limit and storage permission before starting a DownloadTask. All
 * network paths share the static keyIndex and startIndex, and on failure they step through
 * clientIds until the index wraps back to startIndex.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.HomeActivity;
import com.zalmedor.musicplayer.Activities.SharedState;
import com.zalmedor.musicplayer.TabOptions;

import dmax.dialog.SpotsDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
	/**
	 * Both indices are static, so every instance, search, stream and download shares them.
	 * keyIndex is the client id in use, and startIndex marks where a failure rotation stops after
	 * one full lap.
	 */
	private static int startIndex, keyIndex;
	
	/**
	 * Replaced through setClientIds. Each request appends the entry at keyIndex as its client_id
	 * parameter.
	 */
	private static String[] clientIds = {"", "", "", "", ""};
	/**
	 * Static, so one player serves every instance. onDestroyView releases it and sets it to null,
	 * and initPlayer creates it again on demand.
	 */
	private static MediaPlayer player = null;
	
	private FrameLayout resultsView = null;
	/**
	 * Filled by SearchTask.parseResults with the latest response array, replacing the previous
	 * one.
	 */
	JSONArray searchResults;
	/**
	 * downloadDir is the Music directory path with downloadSubdir appended as plain text.
	 */
	private String downloadDir, downloadSubdir = "";
	private ImageButton playingButton = null;
	private String errorText = "";
	private String multiErrorText = "";
	private String resultLimit = "50";
	private AlertDialog progressDialog;
	/**
	 * activeDownloads counts running DownloadTasks against maxSimultaneous. errorCount counts
	 * failed downloads since the last success and is compared with errorThreshold in
	 * onDownloadError.
	 */
	private int maxSimultaneous = 1, activeDownloads = 0, errorCount = 0, errorThreshold = 3;
	private boolean downloadMode = false, titleClickable = false;
	/**
	 * adInterval is how many result rows come before each inline ad frame, and a value of 0 or
	 * less turns those frames off. adPosition is passed to the ad loader for inline frames, and
	 * adIndex for the ad slot at the top of the layout.
	 */
	private int adInterval = 8, adPosition = 0, adIndex = 0;
	private String artworkFromSize = "large", artworkToSize = "t500x500";
	private String defaultAlbum = null;
	private View rootView = null;
	/**
	 * containsBlockedWord lowercases only the query, so these entries match only where they are
	 * themselves lowercase.
	 */
	private String [] blockedWords = {"uihsrjsdjfh"};
	/**
	 * Cleared when the user cancels the connecting dialog. onPrepared and onError then reset the
	 * player instead of starting playback or retrying.
	 */
	private boolean keepPlaying = true;
	private Context context;
	/**
	 * Holds the callback from the latest requestStoragePermission call until
	 * onRequestPermissionsResult runs.
	 */
	private PermissionCallback permissionCallback = null;
	
	private interface PermissionCallback {
		void onPermissionGranted();
		void onPermissionDenied();
	}

	public SearchFragment() {
		// downloadSubdir is still empty here, so the default target is the Music directory itself.
		downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + downloadSubdir;
	}
	
	public static void setClientIds(String[] cids) {
		clientIds = cids;
		// A random start spreads load over the ids. The array must be non-empty, because
		// Random.nextInt(0) throws IllegalArgumentException.
		startIndex = new Random().nextInt(clientIds.length);
		keyIndex = startIndex;
	}

	public static MediaPlayer getPlayer(){
		return SearchFragment.player;
	}

	public void setDownloadSubdir(String subdir) {
		// The subdir is joined with no separator, so it needs its own leading slash: "/Songs"
		// gives .../Music/Songs.
		downloadSubdir = subdir;
		downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + downloadSubdir;
	}
	
	public void setErrorText(String text) {
		errorText = text;
	}
	
	public void setMultiErrorText(String text) {
		multiErrorText  = text;
	}

	public void setResultLimit(String lmt) {
		resultLimit = lmt;
	}
	
	public void setMaxSimultaneous(int value) {
		maxSimultaneous = value;
	}
	
	public void setErrorThreshold(int e) {
		errorThreshold = e;
	}
	
	public boolean isDownloadMode() {
		return downloadMode;
	}

	public void setDownloadMode(boolean dm){
		downloadMode = dm;
	}
	
	public void setTitleClickable(boolean tc) {
		titleClickable = tc;
	}

	public void setAdInterval(int ai) {
		adInterval = ai;
	}

	public void setAdPosition(int ap) {
		adPosition = ap;
	}

	public void setAdIndex(int index) {
		adIndex = index;
	}
	
	private boolean showAd = true;
	public void setShowAd(boolean ad) {
		showAd = ad;
	}

	public void setArtworkFromSize(String fromsize){
		artworkFromSize = fromsize;
	}
	
	public void setArtworkToSize(String tosize){
		artworkToSize = tosize;
	}
	
	public void setDefaultAlbum(String album){
		defaultAlbum = album;
	}
	
	public void setBlockedWords(String[] words){
		blockedWords = words;
	}
	
	/** 
     * Called when the fragment is created; loads the default album name and error texts.
     */ 
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

		context = getContext();
		// These fallbacks apply only when no setter supplied a value before onCreate ran.
		if (defaultAlbum == null) setDefaultAlbum(context.getString(R.string.app_name));
		if (errorText.isEmpty()) errorText = getResources().getString(R.string.hasError);
		if (multiErrorText.isEmpty()) multiErrorText = getResources().getString(R.string.multiError);
	} 
    
    // Builds the search view once and reuses it afterwards.
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cached view keeps earlier results and listeners when the fragment's view is created
		// again. initPlayer still runs each time because onDestroyView released the player.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.scfind, container, false);

			context = getActivity();
			
			resultsView = rootView.findViewById(R.id.results);
	        
	        final EditText editText = rootView.findViewById(R.id.edit);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
			        	// Empty text starts no search, but the action is still consumed by
			        	// returning true.
			        	if (!v.getText().toString().isEmpty()){
			        		  search(v.getText().toString());
			            }
			            return true;
			        }
			        return false;
			    }
			});
	        
	        View button = rootView.findViewById(R.id.search);
	        button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	search(editText.getText().toString());
	            }
	        });
		}
		initPlayer();
		return rootView;
	}

	/**
	 * Sets up a new player after a release in onDestroyView or the first time through. Calls made
	 * while the player is null would otherwise throw.
	 */
	private void initPlayer(){
		if (SearchFragment.player==null) {
			SearchFragment.player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
	}
	
	// Fragment teardown: stops and releases the shared player.
	@Override public void onDestroyView() {
        super.onDestroyView();
		
		stopPlayback();
		playingButton = null;
		
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * Row data for one search result, stored as the result row's tag. Play and download handlers
	 * read it back through view.getParent().getTag().
	 */
	private class Track {
		private String title, streamUrl, user, description, year, artwork;
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getStreamUrl() {
			return streamUrl;
		}
		public void setStreamUrl(String streamUrl) {
			this.streamUrl = streamUrl;
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getYear() {
			return year;
		}
		public void setYear(String year) {
			this.year = year;
		}
		public String getArtwork() {
			return artwork;
		}
		public void setArtwork(String artwork) {
			this.artwork = artwork;
		}
		public Track(String title, String streamUrl, String user, String description, String year, String artwork) {
			this.title = null;
			this.streamUrl = null;
			this.user = null;
			this.description = null;
			this.year = null;
			this.artwork = null;
			setTitle(title);
			setStreamUrl(streamUrl);
			setUser(user);
			setDescription(description);
			setYear(year);
			setArtwork(artwork);
		}
	}

    private void onPlayClicked(final View view) {
    	initPlayer();
        // Pressing the current button again while playback is wanted toggles pause and resume
        // without reloading the stream.
        if (playingButton == view && keepPlaying) {
        	if (getPlayer().isPlaying()) {
        		getPlayer().pause();
        		playingButton.setBackgroundResource(android.R.drawable.ic_media_play);
        	}
        	else {
        		getPlayer().start();
        		playingButton.setBackgroundResource(android.R.drawable.ic_media_pause);
        	}
    	}
        else {
        	// A new track, or a retry after a cancel, first stops any current stream and resets
        	// the old button's icon.
        	stopPlayback();
        	if (playingButton != null && playingButton == view && keepPlaying) {
        		return;
        	}

        	// The button's parent is the row inflated in parseResults, and its tag holds the
        	// Track.
        	ViewGroup parent = (ViewGroup) view.getParent();
    		final Track track = (Track) parent.getTag();
    		
    		playingButton = (ImageButton) view;
    		playingButton.setBackgroundResource(android.R.drawable.ic_media_pause);
    		
    		// The cancelable dialog lets the user abandon a slow connection. Cancelling resets the
    		// player, and the cleared keepPlaying flag makes pending callbacks stand down.
    		progressDialog = new SpotsDialog.Builder()
			.setContext(context)
			.setMessage(getString(R.string.connecting))
			.setCancelable(true)
			.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							//stop playback
							player.reset();
							playingButton.setBackgroundResource(android.R.drawable.ic_media_play);
							keepPlaying = false;
						}
				})
			.build();
			
    		try { progressDialog.show();
			} catch (Exception e) {}
    		
    		// Set before playUrl so that a cancel from an earlier attempt does not stop this one.
    		SearchFragment.this.keepPlaying = true;
			playUrl(track.getStreamUrl());
        }
        // Runs on every path that reaches playback handling, whether toggling or starting a
        // stream.
        SharedState.homeActivity.decrementLongCounter();
    }
    
    private void playUrl(final String url) {
		initPlayer();
    	// setDataSource needs the player in its idle state, so a stream that is still playing is
    	// reset first.
    	if (player.isPlaying()) player.reset();
    		
		try {
			// The client id is appended as the only query parameter, for example
			// <stream_url>?client_id=<id at keyIndex>.
			player.setDataSource(getContext(), Uri.parse(url + "?client_id=" + clientIds[keyIndex]));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					try { progressDialog.dismiss();
					} catch (Exception e) {}
					// If the user cancelled while the stream was preparing, the prepared stream is
					// dropped by resetting the player.
					if (keepPlaying) {
						player.start();
						Toast.makeText(getContext(), getResources().getString(R.string.playing),
								Toast.LENGTH_SHORT).show();
					}
					else player.reset();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					player.reset();       
					// A cancelled attempt ends here, without rotating the key or showing any
					// message.
					if(!keepPlaying) return true;
					// Moves to the next client id and wraps at the end. With 5 ids and startIndex
					// 2, retries use 3, 4, 0 and 1, then stop when the index comes back to 2.
					keyIndex++;
					if (keyIndex >= clientIds.length) {
						keyIndex = 0;
					}
	                if (keyIndex != startIndex) {
	                    player.reset();
	                    // Retries the same stream with the new client id. The new attempt
	                    // registers fresh listeners on the same player.
	                    playUrl(url);
	                    try {
	                    Toast.makeText(getContext(), R.string.next_id, Toast.LENGTH_SHORT).show();
	                    }
	                    catch (Exception e){
	                        e.printStackTrace();
	                    }
	                }
	                else {
	                    stopPlayback();
	                    playingButton = null;
	                    try {
	                        progressDialog.dismiss();
	                    } catch (Exception e) {

	                    }
						// After a full lap keyIndex returns to startIndex, so the next request
						// starts from the same id again.
						keyIndex = startIndex;
	                    Toast.makeText(context, context.getResources().getString(R.string.hasError), Toast.LENGTH_LONG).show();
						showErrorDialog(getString(R.string.service_overloaded));
	                }
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
				
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer player) {
					player.stop();
					player.reset();
					// The next press on this button starts the stream again.
					playingButton.setBackgroundResource(android.R.drawable.ic_media_play);
					playingButton = null;
				}
			});
			// Preparation runs asynchronously, and onPrepared or onError picks up the outcome on
			// the main thread.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayback();
            playingButton = null;
			try { progressDialog.dismiss();
			} catch (Exception e2) {}
			Toast.makeText(getContext(), getString(R.string.hasError), Toast.LENGTH_SHORT).show();
			// A synchronous failure, for example in setDataSource, only advances the key. No retry
			// starts here, and the overload dialog appears only once the index has wrapped to
			// startIndex.
			keyIndex++;
			if (keyIndex >= clientIds.length) {
				keyIndex = 0;
        	}
        	if (keyIndex == startIndex) {
        		showErrorDialog(getString(R.string.service_overloaded));
        	}
		}
	}
    
    public void stopPlayback() {
        // Resets the button's icon even when the player is already null.
        if (playingButton != null) {
            playingButton.setBackgroundResource(android.R.drawable.ic_media_play);
        }
    	if (getPlayer() != null) {
			player.stop();
			player.reset();
    	}
    }
    
    private void search(String query) {
    	// The interstitial and tab hook run for every query, including blocked ones.
    	SharedState.homeActivity.showFirstClickInterstitial();

    	stopPlayback();
    	TabOptions.onSearch();

    	// A blocked query gets the same message as an empty result and sends no request.
    	if (containsBlockedWord(query)) {
    		Toast.makeText(getContext(), R.string.no_results, Toast.LENGTH_SHORT).show();
    	}
    	else {
    		// The top native ad is torn down and, when enabled, loaded again for each search.
    		HomeActivity.getNativeAdManager().destroy();
    		if (showAd) {
    			rootView.findViewById(R.id.native_ad).setVisibility(View.VISIBLE);
    			HomeActivity.getNativeAdManager().load(rootView.findViewById(R.id.native_ad), adIndex);
    		}
    		else {
    			rootView.findViewById(R.id.native_ad).setVisibility(View.GONE);
    		}
    		// The task is built with the current context, and its dialog and toasts use that
    		// context.
    		new SearchTask(getContext()).execute(query);
    	}
    }
    
    private class SearchTask extends AsyncTask<String, Void, String> {
		/**
		 * Created on the UI thread with the task. doInBackground fills this detached layout, and
		 * onPostExecute attaches it to resultsView.
		 */
		LinearLayout resultsLayout = new LinearLayout(getContext());
    	Context  context = null;
    	/**
    	 * Written on the worker thread in doInBackground and read in onPostExecute on the UI
    	 * thread.
    	 */
    	AtomicBoolean hasError = new AtomicBoolean(false);
    	AlertDialog progressDialog;
    	
    	public SearchTask(Context ctx) {
    		context = ctx;
    	}
    	
    	@Override
        protected void onPreExecute() {
			progressDialog = new SpotsDialog.Builder()
			.setContext(context)
			.setMessage(getString(R.string.connecting))
			.setCancelable(true)
			.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// cancel(true) interrupts the worker. AsyncTask then skips
							// onPostExecute, so the rows are never attached.
							cancel(true);
						}
				})
			.build();
			
			try {
			    progressDialog.show();
			} catch (Exception e) {

			}
    		// Old results are cleared before the request starts, so a failed search leaves the
    		// list empty.
    		resultsView.removeAllViews();

    		LinearLayout.LayoutParams paramsLL;
    	    paramsLL = new LinearLayout.LayoutParams(
            				ViewGroup.LayoutParams.MATCH_PARENT,
            				ViewGroup.LayoutParams.WRAP_CONTENT
    	    				);

    	    resultsLayout.setLayoutParams(paramsLL);
    	    resultsLayout.setOrientation(LinearLayout.VERTICAL);
    	}
    	
    	@Override
    	protected String doInBackground(String... args) {
    		boolean error;
    		String content = null;
        	// Tries the request with each client id in turn until one succeeds or the index wraps
        	// back to startIndex.
        	do {    	
	        	error = false;
	        	try {
	        		// The query is encoded by encodeQuery, and resultLimit caps how many tracks
	        		// are returned.
	        		content = readUrl(new URL("https://api.soundcloud.com/tracks/?client_id=" + clientIds[keyIndex] + "&q=" + encodeQuery(args[0]) + "&streamable=true&limit=" + resultLimit));
					if (content != null) parseResults(content);
		        } catch (Exception e) {
		        	error = true;
		            e.printStackTrace();
		        }
	        	// Only exceptions cause rotation. A parse failure inside parseResults is caught
	        	// there, so it does not count as an error here.
	        	if (error) {
	        		keyIndex++;
	            }
	        	if (keyIndex >= clientIds.length) {
	        		keyIndex = 0;
	        	}
        	} while (error && keyIndex != startIndex);
        	// After a full lap keyIndex goes back to startIndex. Returning null makes
        	// onPostExecute skip attaching the layout and show errorText.
        	if (error) {
        		keyIndex = startIndex;
        		hasError.set(true);
        		String errmsg = getString(R.string.service_overloaded);
        		SearchFragment.this.showErrorDialog(errmsg);
        		content = null;
        	}
        	return content;
		}
    	
    	protected String readUrl(URL url) throws IOException {
			String content = "";
			
			// Lines are joined without their line breaks. That is harmless for JSON, whose
			// whitespace between tokens is optional.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					content += line;
				}
			}
			return content;
    	}
    	
    	@Override
    	protected void onPostExecute(String content) {
			super.onPostExecute(content);
    		try {
    	        progressDialog.dismiss();
			} catch (Exception e) {
				
			}
    		// A null result means every client id failed, and the empty layout is then left
    		// unattached.
    		if (content != null) {
		    	resultsView.addView(resultsLayout);
    		}
    		if (hasError.get()) Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
    	}
    	
    	private void parseResults(String content) {
            if (content == null) {
            	System.out.println("Search: error");
            	return;
            }
         	try {
				// The response must be a top-level JSON array of track objects. If it does not
				// parse, no rows are built.
				searchResults = new JSONArray(content);
        	} catch (Exception e) {
        		e.printStackTrace();
        		System.out.println("Search: JSON error");
        		return;
        	}
        	// Runs on the worker thread, so the toast is posted to the UI thread through
        	// showToast.
        	if (searchResults.length() == 0) { //no search results
        		showToast(getContext().getResources().getString(R.string.no_results));
        	}
        	
    		View.OnClickListener playClickListener = new View.OnClickListener() {
	    		public void onClick(View v) {
	    			onPlayClicked(v);
	    		}
			}; 
			View.OnClickListener downloadClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					onDownloadClicked(v);
				}
			};
			// Counts down the rows left before the next ad frame. With adInterval 8, frames follow
			// rows 8, 16 and so on. With adInterval 0, the test nextAdIndex > 0 never passes, so
			// no frames are added.
			int nextAdIndex = adInterval;
        	//parse results
        	for (int i = 0; i < searchResults.length(); i++) {
        		try {
        			JSONObject obj = searchResults.getJSONObject(i);

					String artwork = null;
					String  description = null;
        			String  album = defaultAlbum;
					String  year = null;
        			// A missing title or username falls back to the default album name.
        			String  title = album, user = album;
        			try {title = obj.getString("title");} catch (Exception e){}
        			try {user = obj.getJSONObject("user").getString("username");} catch (Exception e){}

        			try {description = obj.getString("description");} catch (Exception e){}
					try
					{
						// A missing or non-numeric release_year leaves year null, and the download
						// then skips the year tag.
						year = obj.getInt("release_year") + "";
					} catch (Exception e){}

					try {
						// A JSON null here comes back from getString as the text "null", which the
						// download code checks for.
						if(obj.has("artwork_url")) {
							artwork = obj.getString("artwork_url");}
					} catch (Exception e){}

					// stream_url is read without a fallback. If it is missing, this row throws and
					// is skipped by the catch below, while the other rows still load.
					Track track = new Track(title, obj.getString("stream_url"), user, description, year, artwork);
					LinearLayout result = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.result, resultsLayout, false);
					result.findViewById(R.id.button_stream).setOnClickListener(playClickListener);
					// The download button is hidden outside download mode. In download mode a
					// clickable title also starts a download.
					if (downloadMode) {
						result.findViewById(R.id.downbutton).setOnClickListener(downloadClickListener);
					}
					else {
						result.findViewById(R.id.downbutton).setVisibility(View.GONE);
					}
					if (titleClickable) {
						result.findViewById(R.id.song_title).setOnClickListener(downloadClickListener);
					}
					// The row's tag carries the Track to the play and download handlers.
					result.setTag(track);
					((TextView)result.findViewWithTag("title")).setText(track.getTitle());
					resultsLayout.addView(result);
					if (nextAdIndex > 0 && --nextAdIndex == 0) {
						nextAdIndex = adInterval;
						final FrameLayout adFrame = new FrameLayout(context);
						adFrame.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT, 
								FrameLayout.LayoutParams.WRAP_CONTENT
								));
						// Rows are built on the worker thread, but ad loading is posted to the UI
						// thread. The frame is added at once and filled later.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								HomeActivity.getNativeAdManager().load(adFrame, adPosition);
							}
                        });
						resultsLayout.addView(adFrame);
					}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
    	}
    }
    
    /**
     * Downloads one row's track into downloadDir, showing a horizontal progress bar in the row. It
     * then writes ID3 tags and artwork from the Track and registers the file with the media
     * scanner.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Void> {
    	private Context context = null;
    	private LinearLayout container = null;
    	private ProgressBar progressBar = null;
    	private Track track;
    	private AtomicBoolean hasError = new AtomicBoolean(false), alreadyExists = new AtomicBoolean(false);
    	
    	public DownloadTask(Context ctx, LinearLayout lay) {
			context = ctx;
			container = lay;
			// Progress is shown as a percentage from 0 to 100, matching the values from
			// downloadWithProgress.
			progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(false);
			progressBar.setMax(100);
			progressBar.setProgress(0);
    	}

		@Override
        protected void onPreExecute() {
			// Reads the Track while still on the UI thread. The view tagged "download" stays
			// hidden until onPostExecute.
			track = (Track) container.getTag();
			container.findViewWithTag("download").setVisibility(View.GONE);
			container.addView(progressBar);
    	}

		@Override
	    protected Void doInBackground(Void... args) {
    		boolean error = false;
        	String url = track.getStreamUrl();
        	String trackTitle = track.getTitle();
        	File dir = new File (downloadDir, "");
			dir.mkdirs();
        	// Only word characters and spaces are kept, so "Hello, World!" becomes "Hello
        	// World.mp3". Titles that reduce to the same name map to the same file.
        	File file = new File (dir, trackTitle.replaceAll("[^\\w ]", "") + ".mp3");
			// An existing file ends the task early without any request, and onPostExecute then
			// shows the file-exists dialog.
			alreadyExists.set(file.exists());
			if (alreadyExists.get()) {
				return null;
			}
			do {
				error = false;
	        	try {
                    file.createNewFile();

					// An empty stream URL creates an empty file and skips the download, with no
					// error flagged.
					if(url.length() > 0) {
						System.out.println("Download url: " + url);
						downloadWithProgress(new URL(url + "?client_id=" + clientIds[keyIndex]), new FileOutputStream(file));
                        long filesize = file.length();
						// A file under 200,000 bytes is deleted and flagged in hasError. The retry
						// flag is not set, so no other client id is tried.
						if (filesize < 200000l) { //< 200KB
                            hasError.set(true);
                            file.delete();
						}
						else {
							// Tagging failures are caught and printed. The downloaded audio is
							// kept, and it is still scanned.
							org.cmc.music.metadata.MusicMetadataSet audioFile = null;
							try {
								audioFile = new org.cmc.music.myid3.MyID3().read(file);
					        } catch (IOException e) {
					        	e.printStackTrace();
    						}
							if (audioFile != null) {
								try {
									org.cmc.music.metadata.MusicMetadata tag = (org.cmc.music.metadata.MusicMetadata) audioFile.getSimplified();
									if (track.getTitle() != null && !track.getTitle().isEmpty()) {
										tag.setSongTitle(track.getTitle());
                                    }
									tag.setAlbum(defaultAlbum);
									if (track.getUser() != null && !track.getUser().isEmpty()) {
										tag.setArtist(track.getUser());
										tag.setProducerArtist(track.getUser());
										tag.setComposer(track.getUser());
										tag.setComposer2(track.getUser());
									}
									if (track.getDescription() != null && !track.getDescription().isEmpty()) {
										tag.setComment(track.getDescription());
									}
									if (track.getYear() != null && !track.getYear().isEmpty()) {
                                        tag.setYear(track.getYear());
                                    }
									// Checked against the text "null" because a JSON null
									// artwork_url reaches this point as that text.
									if (track.getArtwork() != null && !track.getArtwork().isEmpty() && !track.getArtwork().equals("null")) {
										try {
											// Swaps the size token in the artwork URL. With the
											// defaults, a name ending in -large.jpg is requested
											// as -t500x500.jpg.
											InputStream is = new URL(track.getArtwork().replace(artworkFromSize, artworkToSize)).openStream();
					                        ByteArrayOutputStream artBaos = new ByteArrayOutputStream();
											copyStream(is, artBaos);
											org.cmc.music.metadata.ImageData artwork = new org.cmc.music.metadata.ImageData(artBaos.toByteArray(), "", "", 3);
											tag.addPicture(artwork);
										} catch (Exception e){
											e.printStackTrace();
										}
									}

                                    new org.cmc.music.myid3.MyID3().update(file, audioFile, tag);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Without the scan, the new file may not appear in media apps until
							// the next full scan.
							scanFile(file);
						}
                    }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	error = true;
	            }
	        	// Same lap-and-stop rotation as SearchTask, so each client id is tried at most
	        	// once per download.
	        	if (error) {
	        		keyIndex++;
	            }
	        	if (keyIndex >= clientIds.length) {
	        		keyIndex = 0;
	        	}
			} while (error && keyIndex != startIndex);
			// After a full lap the partial file is deleted and keyIndex goes back to startIndex.
			if (error) {
        		if (!file.delete()) {
        			System.out.println("No delete");
        		}
        		keyIndex = startIndex;
        		hasError.set(true);
                String errmsg = getString(R.string.service_overloaded);
                SearchFragment.this.showErrorDialog(errmsg);
			}
			return null;
    	}

		/**
		 * Closes both streams when done, or when it fails, so callers must not reuse them.
		 */
		private synchronized void copyStream(InputStream is, OutputStream os) throws Exception {
            // Reads in chunks of up to 2048 bytes until the stream ends. read returns -1 at the
            // end and may return fewer bytes than asked.
            final int buffer_size = 2048;
            byte[] bytes=new byte[buffer_size];
            try {
	            while(true) {
	            	int count = is.read(bytes, 0, buffer_size);
	            	if (count == -1) {
	            		break;
	            	}
	            	os.write(bytes, 0, count);
	            }
            } finally {
	            is.close();
	            os.close();
            }
        }
		
		private synchronized void downloadWithProgress(URL url, OutputStream os) throws Exception {
			// Both streams are closed however the download ends.
			try (OutputStream out = os; InputStream is = url.openStream()) {
	            final int buffer_size = 2048;
	            byte[] bytes = new byte[buffer_size];
	            int bytesRead = is.read(bytes);
	            // The total length comes from a second connection to the same URL, opened after
	            // the first chunk has been read.
	            URLConnection connection = url.openConnection();
	            int length = connection.getContentLength();
	            int bytesTot = 0;
	            int percent = 0;
	            while(true) {
	    			// The stream's end counts too: the length may be unknown (-1) or wrong.
	    			if (bytesRead == -1 || bytesTot == length) break;
	            	bytesTot += bytesRead;
	            	out.write(bytes, 0, bytesRead);
	            	bytesRead = is.read(bytes);
	            	// For example, 512,000 of 1,024,000 bytes gives 50. With an unknown length of
	            	// -1, the value is negative.
	            	float percentf = ((float) bytesTot / (float) length) * 100;
	            	percent = (int) percentf;
	            	publishProgress(percent);
	            }
			}
        }
		
    	protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
     	}
    	
    	protected void onPostExecute(Void result) {
			// Frees the slot taken in onDownloadClicked, whatever the outcome.
			if (activeDownloads > 0) activeDownloads--;
			container.removeView(progressBar);
			container.findViewWithTag("download").setVisibility(View.VISIBLE);
    	    // The row turns red on failure and green on success. onDownloadError and
    	    // onDownloadSuccess handle the shared error count.
    	    if (hasError.get()) {
    	    	System.out.println("onPostExecute: has error");
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
        	    container.setBackgroundColor(Color.RED);
        	    onDownloadError();
    	    }
    	    else if (alreadyExists.get()) {
    	    	System.out.println("onPostExecute: Already downloaded");
    	    	new AlertDialog.Builder(context).setTitle("")
            	.setMessage(getResources().getString(R.string.file_exists))
            	.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
                    }
            	})
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.show();
    	    }
    	    else {
    	    	System.out.println("onPostExecute: finished");
                Toast.makeText(context, context.getResources().getString(R.string.file_ok), Toast.LENGTH_SHORT).show();
    	    	container.setBackgroundColor(Color.GREEN);
    	    	onDownloadSuccess();
    	    }
     	}
 	}

    /**
     * In download mode this takes a slot and starts a DownloadTask once storage permission is
     * held. Otherwise it clears a checkbox and shows either the home activity's message of the day
     * or a no-downloads message.
     */
    public void onDownloadClicked(final View view){
        if(downloadMode) {
			// With maxSimultaneous 1, a second click while one download runs only shows the limit
			// message.
			if (activeDownloads >= maxSimultaneous) {
				Toast.makeText(getContext(), getResources().getString(R.string.max_sim_reach), Toast.LENGTH_LONG).show();
				return;
			}
			activeDownloads++;
			// When permission is missing, the request is shown and the callback calls this method
			// again after a grant. A denial does nothing more here.
			boolean granted = requestStoragePermission(new PermissionCallback() {
				@Override public void onPermissionGranted() { onDownloadClicked(view); }
				@Override public void onPermissionDenied() {}
			});
			if (granted) {
				// The clicked view's parent is the result row, and that row carries the Track tag
				// and gets the progress bar.
				new DownloadTask(getContext(), (LinearLayout) view.getParent()).execute();
				SharedState.homeActivity.decrementShortCounter();
			}
			else {
				// no download started yet; the callback takes the slot again once granted
				activeDownloads--;
			}
		}
		else{
			try {
				// Compares exact classes, so subclasses of CheckBox are not unchecked.
				if(CheckBox.class == view.getClass()) {
					CheckBox checkBox = (CheckBox) view;
					checkBox.setChecked(false);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}

			String errmsg = getString(R.string.no_streaming_list);
			System.out.println("showDown: " + downloadMode);
			if(SharedState.homeActivity.getTodayMessage() != null) {
				System.out.println("showDown message: " + SharedState.homeActivity.getTodayMessage());
			}
			System.out.println("showDown todayondown: " +  SharedState.homeActivity.isShowTodayMsgDownload());
			// The dialog appears only when the home activity has a non-empty message of the day
			// and allows it on download. Otherwise the plain message is shown as a toast.
			if (!downloadMode && SharedState.homeActivity.getTodayMessage() != null && !SharedState.homeActivity.getTodayMessage().isEmpty() && SharedState.homeActivity.isShowTodayMsgDownload()) {
				errmsg = SharedState.homeActivity.getTodayMessage();
				new AlertDialog.Builder(getContext()).setMessage(errmsg).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			else
				Toast.makeText(getContext(), errmsg, Toast.LENGTH_SHORT).show();
		}
	}

    private void onDownloadSuccess() {
		// A success resets the failure count, so only failures since the last success are counted.
		errorCount = 0;

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getResources().getString(R.string.file_ok), Toast.LENGTH_SHORT).show();
                    SharedState.homeActivity.showFullRateDialog();
				}
			});
		}
	}
	
    private void onDownloadError(){
    	if(getActivity()!=null){
		    getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
					errorCount++;
					// With errorThreshold 3, the third failure in a row opens the multi-error
					// dialog and restarts the count.
					if (errorCount >= errorThreshold) {
						errorCount = 0;
						new AlertDialog.Builder(context)
					    .setTitle("")
					    .setMessage(multiErrorText)
					    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
					     })
					     .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
					}
				}
			});
		}
	}
    
    private void showErrorDialog(final String errmsg){
    	// Does nothing when getActivity() returns null. Otherwise the dialog is posted to the UI thread,
    	// because callers include background threads.
    	final Activity ctx = getActivity();
    	if(getActivity()!=null){
    		getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(ctx).setMessage(errmsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			});
		}
	}

    /**
     * URLEncoder turns spaces into "+", so they are changed to "%20". A literal "+" is already
     * "%2B" and is not affected. Example: " lo fi " becomes "lo%20fi".
     */
    public static String encodeQuery(String query) {
    	try {
			query = URLEncoder.encode(query.trim(), "utf-8");
		} catch (Exception e) {
	        e.printStackTrace();
	    }
		query = query.replace("+", "%20");
		return query;
    }
    
    public void showToast(final String text) {
    	if(getActivity()!=null){
    		getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}
    }

	private boolean requestStoragePermission(PermissionCallback callback) {
		// Before Android M these permissions are granted at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		if (getContext() != null && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The request is asynchronous, so false means no grant yet, and the stored callback
		// handles the answer.
		permissionCallback = callback;
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 1){
			// Both results must be granted. They come back in the order requested, write first and
			// then read.
			if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
				if (permissionCallback != null) permissionCallback.onPermissionGranted();
			}else{
				if (permissionCallback != null) permissionCallback.onPermissionDenied();
				Toast.makeText(getContext(), getString(R.string.permission), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private boolean containsBlockedWord(String query) {
		// Matches substrings, so a blocked word matches anywhere inside a longer word too.
		query = query.toLowerCase();
		for (String word : blockedWords) {
			if (query.contains(word)) return true;
		}
		return false;
	}

	private void scanFile(File file) {
		scanFile(context, file);
	}

	private void scanFile(Context c, File f) {
		if (c==null || f==null) return;
		try {
			// From KitKat on, the file is scanned through MediaScannerConnection with the
			// audio/mpeg type. Older versions use the scan broadcast instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				MediaScannerConnection.scanFile(c, new String[] { f.getPath() },
						new String[] { "audio/mpeg" }, null);
			} else {
				final Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(f));
				c.sendBroadcast(intent);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
