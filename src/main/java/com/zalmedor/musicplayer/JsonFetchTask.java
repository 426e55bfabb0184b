/*
 * Downloads text from a URL on a background thread, parses it as a JSON array for getResult, and
 * then runs a callback on the main thread. fetch stores the callback, starts the task and can
 * block until downloadJson signals completion through a shared lock and finished flag. The static
 * helpers pick a localized string from a JSON config by trying locale and country keys in order,
 * and they never throw.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<URL, Object, String> {

    public interface Callback {
        void onComplete();
    }

    private JSONArray result = null;
    private Callback callback = null;
    private final Object lock = new Object();
    /**
     * Guarded by lock; it is set once the download and parse finish, whether or not they
     * succeeded.
     */
    private boolean finished = false;

    @Override
    protected String doInBackground(URL... urls) {
        return downloadJson(urls);
    }

    @Override
    protected void onPostExecute(String result) {
        notifyCallback(result);
    }

    private synchronized void setResult(JSONArray result) {
        this.result = result;
    }

    public JSONArray getResult() {
        return result;
    }

    private Callback getCallback() {
        return callback;
    }

    private JsonFetchTask setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private Object getLock() {
        return lock;
    }

    protected String downloadJson(URL... urls) {

        // Only the first URL is read. readUrl returns null on any I/O error, so the parse below
        // then fails and result stays null.
        String input = readUrl(urls[0]);
        // here parse json
        try {

            setResult(new JSONArray(input));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(null);
        }
        // Wake up a caller blocked in fetch()
        try {
            // finished is set inside the lock before notifyAll, so a caller that starts waiting
            // after this point sees the flag and never blocks.
            synchronized (getLock()) {
                finished = true;
                getLock().notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }


    protected void notifyCallback(String result) {
        super.onPostExecute(result);
        if (getCallback() != null) {
            getCallback().onComplete();
        }
    }

    private String readUrl(URL url) {
        String result = null;
        // readLine drops line breaks, so the lines are joined with no separator.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            StringBuilder buffer = new StringBuilder();
            String read;

            while ((read = reader.readLine()) != null) {
                buffer.append(read);
            }

            result = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void fetch(URL url, Callback callBack, boolean wait) {
        setCallback(callBack);
        // AsyncTask allows execute only once per instance and requires the main thread, so each
        // fetch needs a new JsonFetchTask.
        this.execute(url);
        // When called on the main thread with wait true, this blocks until the background download
        // finishes. The callback still runs afterwards, from onPostExecute, once the main thread
        // is free.
        if (wait) {
            try {
                synchronized (getLock()) {
                    while (!finished) getLock().wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Example: with locale en_US it tries the key "en_US", then "en", then "default". It returns
     * an empty string when none of them exists.
     */
    public static String getLocalizedString(JSONObject config) {
        String s = "";
        try {
            s = config.getString(Locale.getDefault().toString());
        } catch (Exception e) {
            try {
                s = config.getString(Locale.getDefault().getLanguage());
            } catch (Exception e2) {
                try {
                    s = config.getString("default");
                } catch (Exception e3) {

                }
            }
        }
        return s;
    }

    /**
     * Example: with country "us" and locale en_US it tries "us_en_US", "us_en" and "us", then
     * falls back to getLocalizedString.
     */
    public static String getLocalizedStringForCountry(JSONObject config, Context context) {
        String s = "";
        String country = getCountryCode(context);
        try {
            s = config.getString(country + "_" + Locale.getDefault().toString());
        } catch (Exception e) {
            try {
                s = config.getString(country + "_" + Locale.getDefault().getLanguage());
            } catch (Exception e2) {
                try {
                    s = config.getString(country);
                } catch (Exception e3) {
                    try {
                        s = getLocalizedString(config);
                    } catch (Exception e4) {
                        try {
                            s = config.getString("default");
                        } catch (Exception e5) {

                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Returns the SIM's two-letter ISO code in lower case. If that is absent, and the phone type
     * is not CDMA, it uses the network's code instead. "es" is returned as "sp", and null is
     * returned when neither code is usable or the service lookup throws.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;

        try {
            // Try to get country code from TelephonyManager service
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Query first getSimCountryIso()
            String simCountryIso = tm.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) {
                countryCode = simCountryIso.toLowerCase(Locale.US);
                return countryCode.equals("es") ? "sp" : countryCode;
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Special case for CDMA Devices
                String networkCountryIso = tm.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    countryCode = networkCountryIso.toLowerCase(Locale.US);
                    return countryCode.equals("es") ? "sp" : countryCode;
                }
            }
        } catch (Exception e) {
        }
        return countryCode;
    }
}
