/*
 * Singleton SLLiveObject that holds three scan-related URLs. The constructor calls refresh.
 * refresh asks SLLiveObjects for this class's JSON, parses it as an array and passes each element
 * to fromJSON. A field is overwritten only when its key is present with a non-empty string, so
 * later array elements override earlier ones and absent keys keep earlier values. Parse errors are
 * printed and swallowed, leaving fields as they were or null.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class KJConfig extends SLLiveObject {
    private static KJConfig sInstance;

    /**
     * JSON keys read by fromJSON, one for each URL field.
     */
    private static String scanURLIdentifier = "url_scan";
    private static String scanDeeplinkURLIdentifier = "url_scan_deeplink";
    private static String scanDeeplinkAlternativeURLIdentifier = "url_scan_deeplink_alternative_android";

    private String mScanURL;
    private String mScanDeeplinkURL;
    private String mScanDeeplinkAlternativeURL;

    public static KJConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KJConfig(context);
        }

        return sInstance;
    }

    public KJConfig(Context context) {
        super(context);

        // Loads values as soon as the instance exists. Calling refresh again picks up newer data.
        refresh();
    }

    public void refresh() {
        try {
            // If the text is not a JSON array, control jumps to the catch and no field changes. An
            // error partway through the loop keeps the elements already applied.
            JSONArray array = new JSONArray(SLLiveObjects.getInstance(mApplicationContext).toJSONForClass(KJConfig.class));
            for (int i=0; i<array.length(); i++) {
                fromJSON(array.getJSONObject(i));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fromJSON(JSONObject json) {
        try {
            // An empty string is skipped, so it never clears a value set earlier.
            if (json.has(scanURLIdentifier) && json.getString(scanURLIdentifier).length() > 0) {
                mScanURL = json.getString(scanURLIdentifier);
            }

            if (json.has(scanDeeplinkURLIdentifier) && json.getString(scanDeeplinkURLIdentifier).length() > 0) {
                mScanDeeplinkURL = json.getString(scanDeeplinkURLIdentifier);
            }

            if (json.has(scanDeeplinkAlternativeURLIdentifier) && json.getString(scanDeeplinkAlternativeURLIdentifier).length() > 0) {
                mScanDeeplinkAlternativeURL = json.getString(scanDeeplinkAlternativeURLIdentifier);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Getters
    public String getScanURL() { return mScanURL; }
    public String getScanDeeplinkURL() { return mScanDeeplinkURL; }
    public String getScanDeeplinkAlternativeURL() { return mScanDeeplinkAlternativeURL; }
}
