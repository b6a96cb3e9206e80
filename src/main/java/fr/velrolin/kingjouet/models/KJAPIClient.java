/*
 * Singleton HTTP client for the backend, whose base URL comes from KJConstants, plus helpers that
 * check form input and convert form labels to API values. Each request method creates its own
 * OkHttpClient and builds a FORCE_NETWORK request. It then enqueues the request and returns at
 * once. The result arrives later on an OkHttp worker thread, through SLResponseCallback (status
 * code and body) or SLCallback (no data). Each request callback ends in onComplete, which comes
 * after onSuccess or onError. Every request method except emailAddressExists and requestMagicLink
 * uses the application's cookie manager as its cookie jar. Cookies stored by the login calls are
 * therefore sent by later calls that use the same jar.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import fr.velrolin.kingjouet.SLCookieManager;
import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.config.KJConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class KJAPIClient {
    /**
     * Content type used for the JSON bodies of resetPassword, createNewAccount and
     * setAccountAdditionalInfo.
     */
    public final static MediaType JSONBODY = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static KJAPIClient sInstance;

    /**
     * Labels for how a child relates to the account holder. They are the exact strings that
     * parentLinkToAPIValue converts.
     */
    private String[] mParentLinks;
    private Context mAppContext;
    private SLCookieManager mCookieManager;

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity. The cast requires the application class to be KJApplication.
     */
    private KJAPIClient(Context context) {
        mParentLinks = new String[] { "MON ENFANT", "PETIT-ENFANT", "AMI", "NEVEU", "AUTRE" };
        mAppContext = context.getApplicationContext();
        mCookieManager = ((KJApplication) mAppContext).getCookieManager();
    }

    /**
     * The first caller's context builds the instance. Later calls ignore their argument and return
     * that same instance.
     */
    public static KJAPIClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KJAPIClient(context);
        }

        return sInstance;
    }

    /**
     * Posts the form fields action=checkemail and email to process/nui without a cookie jar. A 200
     * status passes the raw body to onSuccess, another status gives onError(code), and a network
     * failure gives onError(0). Interpreting the body is left to the caller.
     */
    public void emailAddressExists(String email, final SLResponseCallback callback) {
        OkHttpClient client = new OkHttpClient();

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("action", "checkemail");
        bodyBuilder.add("email", email);

        // appendPath adds process and then nui as encoded segments after the path of the
        // configured base URL.
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("process").appendPath("nui").build().toString())
                .post(bodyBuilder.build())
                .build();

        try {
            // Returns before any network traffic. Because the callbacks run off the main thread,
            // callers must switch threads before touching views.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 0 means no HTTP response was received, which cannot be confused with a real
                    // status code.
                    callback.onError(0);
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        callback.onSuccess(response.code(), response.body().string());
                    } else {
                        // On a non-200 status the body is closed unread, which releases the
                        // connection.
                        response.close();
                        callback.onError(response.code());
                    }

                    callback.onComplete();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in through the same process/nui endpoint as the email check, with the cookie jar
     * attached, so session cookies in the response are saved to mCookieManager. Both 200 and 418
     * reach onSuccess, and the caller tells them apart by the code argument.
     */
    public void authenticateWithUsernameAndPassword(String username, String password, final SLResponseCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(mCookieManager)
                .build();

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("action", "login");
        bodyBuilder.add("username", username);
        bodyBuilder.add("password", password);
        // The value is sent with the single quotes as part of the string.
        bodyBuilder.add("mode", "'silent'");

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("process").appendPath("nui").build().toString())
                .post(bodyBuilder.build())
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(0);
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check, so it is available for both
                    // success codes. Reading it also consumes and closes it.
                    String responseString = response.body().string();
                    Log.d("SMATH", responseString);
                    if (response.code() == 200 || response.code() == 418) {
                        callback.onSuccess(response.code(), responseString);
                    } else {
                        callback.onError(response.code());
                    }

                    callback.onComplete();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts only the magiclink field to king/client/login, with the cookie jar attached. Status
     * handling is the same as in emailAddressExists.
     */
    public void authenticateWithUsernameAndMagicLink(String username, String magicLink, final SLResponseCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(mCookieManager)
                .build();

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("magiclink", magicLink);

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("login").build().toString())
                .post(bodyBuilder.build())
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(0);
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        callback.onSuccess(response.code(), response.body().string());
                    } else {
                        response.close();
                        callback.onError(response.code());
                    }

                    callback.onComplete();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends NewPassword together with the ApiKey and ApiSecret from KJConstants as JSON to
     * king/client/password. The session cookie travels through the jar, and the outcome is
     * reported through SLCallback without data.
     */
    public void resetPassword(String newPassword, final SLCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("NewPassword", newPassword);
        params.put("ApiKey", KJConstants.getInstance(mAppContext).getApiKey());
        params.put("ApiSecret", KJConstants.getInstance(mAppContext).getApiSecret());
        JSONObject paramsJSON = new JSONObject(params);

        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(mCookieManager)
                .build();

        RequestBody requestBody = RequestBody.create(JSONBODY, paramsJSON.toString());

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("password").build().toString())
                .post(requestBody)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError();
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The status code comes from the response line, so it can still be read after
                    // the body is closed.
                    response.close();
                    if (response.code() == 200) {
                        callback.onSuccess();
                        callback.onComplete();
                    } else {
                        callback.onError();
                        callback.onComplete();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain GET to king/client/infos. The callback may be null, and every use of it is guarded, so
     * the method also works as a refresh that ignores the result.
     */
    public void getAccountInfo(final SLResponseCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(mCookieManager)
                .build();

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("infos").build().toString())
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onError(0);
                        callback.onComplete();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read before the status check so the body can be logged on every response.
                    String responseString = response.body().string();
                    Log.d("SMATH", "refreshing account info!");
                    // Rebuilds the request URL only to log it.
                    Log.d("SMATH", Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("infos").build().toString());
                    Log.d("SMATH", responseString);

                    if (response.code() == 200) {
                        if (callback != null) {
                            callback.onSuccess(response.code(), responseString);
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.code());
                            callback.onComplete();
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's raw map becomes a JSON object through JSONObject(Map), so its keys and values
     * are sent as they are to king/client/new.
     */
    public void createNewAccount(Map params, final SLCallback callback) {
        JSONObject paramsJSON = new JSONObject(params);

        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(mCookieManager)
                .build();

        RequestBody requestBody = RequestBody.create(JSONBODY, paramsJSON.toString());

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("new").build().toString())
                .post(requestBody)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError();
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    if (response.code() == 200) {
                        callback.onSuccess();
                        callback.onComplete();
                    } else {
                        callback.onError();
                        callback.onComplete();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same king/client/infos path as getAccountInfo, but this one uses POST with a JSON body.
     */
    public void setAccountAdditionalInfo(Map params, final SLCallback callback) {
        JSONObject paramsJSON = new JSONObject(params);

        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(mCookieManager)
                .build();

        RequestBody requestBody = RequestBody.create(JSONBODY, paramsJSON.toString());

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("infos").build().toString())
                .post(requestBody)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError();
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    if (response.code() == 200) {
                        callback.onSuccess();
                        callback.onComplete();
                    } else {
                        callback.onError();
                        callback.onComplete();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET to king/client/password/lost with email and type=application in the query, without a
     * cookie jar. The result is reported through SLCallback.
     */
    public void requestMagicLink(String email, final SLCallback callback) {
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(Uri.parse(KJConstants.getInstance(mAppContext).getApiURL()).buildUpon().appendPath("king").appendPath("client").appendPath("password").appendPath("lost").build().toString()).newBuilder();
        // HttpUrl percent-encodes query values, so characters such as @ in the email are sent
        // escaped.
        urlBuilder.addQueryParameter("email", email);
        urlBuilder.addQueryParameter("type", "application");

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(urlBuilder.build())
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError();
                    callback.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    if (response.code() == 200) {
                        callback.onSuccess();
                    } else {
                        callback.onError();
                    }

                    callback.onComplete();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input gives false. Otherwise String.matches needs the whole string to fit the
     * pattern: a local part, @, a domain, a dot and a final suffix of 2 to 6 letters. A one-letter
     * suffix or a seven-letter suffix fails.
     */
    public boolean isValidEmailAddress(String email) {
        if (email != null && email.length() > 0) {
            String regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}";
            return email.matches(regex);
        }

        return false;
    }

    /**
     * Only checks for non-null and a length of at least 4. "abc" gives false and "abcd" gives
     * true.
     */
    public boolean isValidPassword(String password) {
        return password != null && password.length() >= 4;
    }

    /**
     * Returns the internal array itself, so changing its elements changes the labels for every
     * later caller.
     */
    public String[] getParentLinks() { return mParentLinks; }

    /**
     * Exactly "M" gives "M", and any other value gives "MME". A null argument throws
     * NullPointerException from equals.
     */
    public String accountGenderToAPIValue(String gender) {
        if (gender.equals("M")) return "M";
        else return "MME";
    }

    /**
     * Exactly "Y" gives "MAIS", and any other value gives "APPT". A null argument throws from
     * equals.
     */
    public String accountHouseTypeToAPIValue(String houseType) {
        if (houseType.equals("Y")) return "MAIS";
        else return "APPT";
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. The month is zero-padded but the day is not: day 5 of month 3 prints as the year
     * followed by -03-5.
     */
    public String dateToAPIValue(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d", Locale.FRANCE);
        return sdf.format(date);
    }

    /**
     * Exactly "M" gives 1, and anything else gives 2.
     */
    public int childGenderToAPIValue(String gender) {
        if (gender.equals("M")) return 1;
        else return 2;
    }

    /**
     * Exact, case-sensitive match on the mParentLinks labels. MON ENFANT gives 0, PETIT-ENFANT
     * gives 1, AMI gives 3 and NEVEU gives 4. AUTRE, and any other string, gives 7.
     */
    public int parentLinkToAPIValue(String parentLink) {
        if (parentLink.equals("MON ENFANT")) return 0;
        else if (parentLink.equals("PETIT-ENFANT")) return 1;
        else if (parentLink.equals("AMI")) return 3;
        else if (parentLink.equals("NEVEU")) return 4;
        else return 7;
    }
}
