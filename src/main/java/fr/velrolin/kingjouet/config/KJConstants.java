/*
 * Gives the app's settings from the string and boolean resources through one shared instance, and
 * keeps one random device id in private shared preferences. Each getter reads its resource again
 * on every call; only the device id is stored.
 */
package fr.velrolin.kingjouet.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import fr.velrolin.kingjouet.R;

import java.util.UUID;

/**
 * Singleton giving the app's settings, read from res/values/settings.xml.
 */
public class KJConstants {
    public static String notificationChannel = "fr.velrolin.kingjouet.messages";

    private static String sConstantsSharedPrefs = "fr.velrolin.kingjouet.constants";
    private static KJConstants sInstance;
    private Context mAppContext;

    private KJConstants(Context context) {
        // The application context, so the shared instance holds on to no screen.
        mAppContext = context.getApplicationContext();
    }

    public static KJConstants getInstance(Context context) {
        // Built on the first call; later calls return that same instance whatever context they
        // pass.
        if (sInstance == null) {
            sInstance = new KJConstants(context);
        }

        return sInstance;
    }

    public String getApiURL() {
        return mAppContext.getString(R.string.api_url);
    }

    public String getBaseURL() {
        return mAppContext.getString(R.string.base_url);
    }

    public String getApiKey() {
        return mAppContext.getString(R.string.api_key);
    }

    public String getApiSecret() {
        return mAppContext.getString(R.string.api_secret);
    }

    /**
     * The base URL with the path segment Barcode and the query code set to the barcode, which
     * Uri.Builder encodes.
     */
    public String getBarcodeUrl(String barcode) {
        return Uri.parse(getBaseURL()).buildUpon().appendPath("Barcode").appendQueryParameter("code", barcode).build().toString();
    }

    public boolean isDebug() {
        return mAppContext.getResources().getBoolean(R.bool.debug);
    }

    /**
     * Made once and kept, so every registration of this installation carries the same id.
     */
    public String getDeviceId() {
        SharedPreferences prefs = mAppContext.getSharedPreferences(sConstantsSharedPrefs, Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes before it returns, so the id is stored before any caller gets it.
            prefs.edit().putString("device_id", deviceId).commit();
        }

        return deviceId;
    }
}
