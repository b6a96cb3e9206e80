/*
 * Keeps the signed-in customer's state: credentials in SharedPreferences, the account JSON in a
 * private file named remote-customer, and a cached barcode image. authenticate sends the stored
 * credentials through KJAPIClient. On success, syncAccountInfo writes the returned account JSON to
 * that file and posts it to the "Clients" endpoint. getBarcode, isAmbassador and the name getters
 * re-read and parse that file on every call, so they return null, false or "" until a sync has
 * stored one. registerDevice posts device details to "Devices". The OkHttp results reach callers
 * on the UI thread through the Activity they pass in.
 */
package fr.velrolin.kingjouet.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.config.KJConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KJCustomer {
    /**
     * Name of the SharedPreferences file that holds the "username" and "password" keys, shared by
     * the store and read methods below.
     */
    private static String sCustomerSharedPrefs = "fr.velrolin.kingjouet.customer";
    private static KJCustomer sKJCustomer;
    private Context mAppContext;
    /**
     * Starts from whether the account file exists. It becomes true after a successful API login
     * and false on a non-zero login error. getBarcodeImage requires it to be true.
     */
    private boolean mAuthenticated;
    /**
     * When non-null, it is sent as the "token" form field with both the device registration and
     * the account post.
     */
    public static String messagingToken;

    /**
     * Keeps only the application context, so the process-wide singleton never holds on to an
     * Activity.
     */
    private KJCustomer(Context appContext) {
        mAppContext = appContext.getApplicationContext();
        // An account file left by an earlier sync counts as signed in, without contacting the
        // server.
        if (getRemoteCustomerFile().exists()) {
            mAuthenticated = true;
        } else {
            mAuthenticated = false;
        }
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static KJCustomer getInstance(Context context) {
        if (sKJCustomer == null) {
            sKJCustomer = new KJCustomer(context);
        }

        return sKJCustomer;
    }

    /**
     * Builds the form fields typeos, device, version and os, plus token when one is set.
     */
    private RequestBody toDeviceRequestBody() {
        FormBody.Builder builder = new FormBody.Builder();
        String appVersion;
        // If the package lookup fails, version becomes "unknown", so registration still goes
        // ahead.
        try {
            appVersion = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            appVersion = "unknown";
        }
        builder.add("typeos", "android")
                .add("device", KJConstants.getInstance(mAppContext).getDeviceId())
                .add("version", appVersion)
                .add("os", Build.VERSION.RELEASE);
        if (messagingToken != null) {
            builder.add("token", messagingToken);
        }

        return builder.build();
    }

    /**
     * Overload with no activity or callback, so the outcome is never reported.
     */
    public void registerDevice() {
        registerDevice(null, null);
    }

    /**
     * POSTs the device form to the base URL with "Devices" appended as a new path segment. Results
     * are reported only when both activity and callback are non-null: onSuccess or onError, then
     * onComplete, on the UI thread.
     */
    public void registerDevice(final Activity activity, final SLCallback callback) {
        OkHttpClient httpClient = new OkHttpClient();
        RequestBody requestBody = toDeviceRequestBody();
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getBaseURL())
                        .buildUpon().appendPath("Devices").build().toString())
                .post(requestBody)
                .build();
        try {
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (activity != null && callback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError();
                                callback.onComplete();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing first is fine because only the status code is read afterwards and
                    // the body is never used.
                    response.close();
                    // Only 200 counts as success; a 201 or 204, for example, takes the error path.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        if (activity != null && callback != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess();
                                    callback.onComplete();
                                }
                            });
                        }
                    } else {
                        if (activity != null && callback != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError();
                                    callback.onComplete();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // This path catches exceptions thrown synchronously while enqueueing. Here the
            // callbacks run directly on the caller's thread, not through runOnUiThread.
            e.printStackTrace();
            if (activity != null && callback != null) {
                callback.onError();
                callback.onComplete();
            }
        }
    }

    /**
     * Both stored values must be non-empty. Because getStoredUserName falls back to "", a user
     * name that was never stored yields false.
     */
    public boolean canAuthenticate() {
        String name = getStoredUserName();
        String pass = getStoredPassword();
        return name != null && name.length() > 0
                && pass != null && pass.length() > 0;
    }

    /**
     * Logs in with the stored credentials. On success it marks the customer authenticated and then
     * syncs account info; the caller's onSuccess fires only after that sync succeeds.
     */
    public void authenticate(final SLCallback callback) {
        String name = getStoredUserName();
        String pass = getStoredPassword();
        KJAPIClient.getInstance(mAppContext).authenticateWithUsernameAndPassword(name, pass, new SLResponseCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // Set before the sync starts, so the flag stays true even if fetching account info
                // later fails.
                mAuthenticated = true;
                syncAccountInfo(new SLCallback() {
                    @Override
                    public void onSuccess() {
                        ((KJApplication) mAppContext).setCustomizedPushURL();
                        KJPushMessage.refreshInContext(mAppContext);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError() {
                        if (callback != null) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }

            @Override
            public void onError(int statusCode) {
                // A status code of 0 leaves the flag and the cached barcode image as they are. Any
                // other code clears the flag and deletes the image, since getBarcodeImage serves
                // any existing image file without checking whose it is.
                if (statusCode != 0) {
                    mAuthenticated = false;

                    if (getBarcodeFile().exists()) {
                        getBarcodeFile().delete();
                    }
                }

                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Fetches account info, saves it locally, then posts it to the back office. The back-office
     * post is asynchronous and its result never reaches the callback.
     */
    private void syncAccountInfo(final SLCallback callback) {
        KJAPIClient.getInstance(mAppContext).getAccountInfo(new SLResponseCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // Save account info to local
                saveAccountInfoToLocal(responseBody);

                // Save account info to backoffice
                saveAccountInfoToBackoffice(responseBody);

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int statusCode) {
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * openFileOutput writes into getFilesDir under the same name as getRemoteCustomerFile, so the
     * exists() checks elsewhere see this file. Each call overwrites it, and write errors are only
     * printed.
     */
    private void saveAccountInfoToLocal(String accountInfo) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mAppContext.openFileOutput(getRemoteCustomerFile().getName(), Context.MODE_PRIVATE));
            outputStreamWriter.write(accountInfo);
            outputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or cannot be read, or when its content is not a JSON
     * object. The buffer is sized from available() and filled by a single read.
     */
    private JSONObject loadAccountInfoFromLocal() {
        if (getRemoteCustomerFile().exists()) {
            try {
                InputStream inputStream = mAppContext.openFileInput(getRemoteCustomerFile().getName());
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();

                try {
                    return new JSONObject(new String(buffer, "UTF8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Posts the raw account JSON as the "json" field, together with the device id and the optional
     * token, to the "Clients" path. The outcome is only logged.
     */
    private void saveAccountInfoToBackoffice(String accountInfo) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder()
                .add("json", accountInfo)
                .add("device", KJConstants.getInstance(mAppContext).getDeviceId());
        if (messagingToken != null) {
            builder.add("token", messagingToken);
        }
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getBaseURL())
                        .buildUpon().appendPath("Clients").build().toString())
                .post(builder.build())
                .build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("SMATH", "FAILURE FROM BACKOFFICE");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        Log.d("SMATH", "SUCCESS FROM BACKOFFICE");
                    } else {
                        Log.d("SMATH", "FAILURE FROM BACKOFFICE");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    /**
     * Changes only the in-memory flag; the account file and the barcode image are left untouched.
     */
    public void setAuthenticated(boolean authenticated) {
        mAuthenticated = authenticated;
    }

    /**
     * Fixed file name in the app files directory where the downloaded barcode image is cached.
     */
    public File getBarcodeFile() {
        String rootPath = mAppContext.getFilesDir().getPath();

        return new File(rootPath, "barcode-20191107");
    }

    /**
     * Holds the account JSON written by saveAccountInfoToLocal. Its existence decides the initial
     * authenticated state.
     */
    public File getRemoteCustomerFile() {
        String rootPath = mAppContext.getFilesDir().getPath();

        return new File(rootPath, "remote-customer");
    }

    /**
     * Both activity and callback are dereferenced without null checks, so both must be non-null.
     * Success means the image file exists at getBarcodeFile, and the caller reads it from there.
     */
    public void getBarcodeImage(final Activity activity, final SLCallback callback) {
        final File localFile = getBarcodeFile();
        String barcode = getBarcode();
        // Fails immediately, on the caller's thread, when the customer is not authenticated or no
        // barcode can be read from the account file.
        if (mAuthenticated && barcode != null && !barcode.equals("")) {
            // A cached image is reused without a download, and the callbacks run synchronously on
            // the caller's thread.
            if (localFile.exists()) {
                callback.onSuccess();
                callback.onComplete();
            } else {
                OkHttpClient httpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(KJConstants.getInstance(mAppContext).getBarcodeUrl(barcode))
                        .build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError();
                                callback.onComplete();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Sends a non-200 status through onFailure, so the caller sees the same
                        // error path as a network failure.
                        if (response.code() != HttpURLConnection.HTTP_OK) {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // The whole body is buffered in memory before the file is opened, so the
                        // file is created only after the download has finished.
                        InputStream inputStream = new BufferedInputStream(response.body().byteStream());
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The loop stops when read returns -1 at end of stream, or 0.
                        byte[] buffer = new byte[512];
                        int l;
                        while ((l = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, l);
                        }
                        String filename = getBarcodeFile().getName();
                        OutputStream fileOutputStream = mAppContext.openFileOutput(filename, Context.MODE_PRIVATE);
                        outputStream.writeTo(fileOutputStream);
                        fileOutputStream.close();
                        outputStream.close();
                        inputStream.close();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                                callback.onComplete();
                            }
                        });
                    }
                });
            }
        } else {
            callback.onError();
            callback.onComplete();
        }
    }

    /**
     * commit() writes synchronously, so the value is persisted when this method returns.
     */
    public void storeUsername(String pUsername) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(sCustomerSharedPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", pUsername);
        editor.commit();
    }

    /**
     * Stores the UTF-8 bytes of the password encoded as Base64. With the DEFAULT flag the encoding
     * ends in a newline, for example "abc" becomes "YWJj\n"; getStoredPassword decodes it back.
     */
    public void storePassword(String pPassword) {
        try {
            byte[] data = pPassword.getBytes("UTF-8");
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            SharedPreferences prefs = mAppContext.getSharedPreferences(sCustomerSharedPrefs, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("password", base64);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no user name has been stored.
     */
    public String getStoredUserName() {
        SharedPreferences prefs = mAppContext.getSharedPreferences(sCustomerSharedPrefs, Context.MODE_PRIVATE);

        return prefs.getString("username", "");
    }

    /**
     * A missing value decodes "" to an empty byte array and returns "". The result is null only if
     * the UTF-8 conversion throws.
     */
    private String getStoredPassword() {
        SharedPreferences prefs = mAppContext.getSharedPreferences(sCustomerSharedPrefs, Context.MODE_PRIVATE);
        String base64 = prefs.getString("password", "");
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String password = null;
        try {
            password = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return password;
    }

    /**
     * Walks URObject.externalCodes and takes the first entry whose typeCode is exactly "WST" and
     * that has a code, then prefixes it with "777". For example, a code of "12345" gives
     * "77712345". Returns null if the file or any step of that path is missing, or the JSON is
     * malformed.
     */
    public String getBarcode() {
        JSONObject jsonObject = loadAccountInfoFromLocal();
        if (jsonObject != null) {
            try {
                if (jsonObject.has("URObject")) {
                    jsonObject = jsonObject.getJSONObject("URObject");
                    if (jsonObject.has("externalCodes")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("externalCodes");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // A "WST" entry without a code is skipped and the search goes on to
                            // later entries.
                            if (jsonObject.has("typeCode") && jsonObject.getString("typeCode").contentEquals("WST")) {
                                if (jsonObject.has("code")) {
                                    return String.format("777%s", jsonObject.getString("code"));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * True as soon as any entry in URObject.datas has a code of exactly "KP" or "KPS"
     * (case-sensitive). False when there is no file, no such entry, or malformed JSON.
     */
    public boolean isAmbassador() {
        JSONObject jsonObject = loadAccountInfoFromLocal();
        if (jsonObject != null) {
            try {
                if (jsonObject.has("URObject")) {
                    jsonObject = jsonObject.getJSONObject("URObject");
                    if (jsonObject.has("datas")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("datas");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject.has("code")) {
                                if (jsonObject.getString("code").contentEquals("KP")
                                        || jsonObject.getString("code").contentEquals("KPS")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Like getLastName, this returns "" when the account file or the field is absent.
     */
    public String getFirstName() {
        return getAccountInfoString("firstName");
    }

    public String getLastName() {
        return getAccountInfoString("lastName");
    }

    /**
     * Reads one top-level field of URObject from the account file and returns "" whenever the
     * file, URObject or the key is missing, or parsing fails.
     */
    private String getAccountInfoString(String key) {
        JSONObject jsonObject = loadAccountInfoFromLocal();
        if (jsonObject != null) {
            try {
                if (jsonObject.has("URObject")) {
                    jsonObject = jsonObject.getJSONObject("URObject");
                    if (jsonObject.has(key)) {
                        return jsonObject.getString(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
