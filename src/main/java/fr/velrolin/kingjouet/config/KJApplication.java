package fr.velrolin.kingjouet.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.firebase.FirebaseApp;

import fr.velrolin.kingjouet.CardActivity;
import fr.velrolin.kingjouet.CheckEmailActivity;
import fr.velrolin.kingjouet.PushMessagesActivity;
import fr.velrolin.kingjouet.ResetPasswordActivity;
import fr.velrolin.kingjouet.SLCookieManager;
import fr.velrolin.kingjouet.ScanActivity;
import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJConfig;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.KJPushMessage;
import fr.velrolin.kingjouet.models.SLActionLink;
import fr.velrolin.kingjouet.models.SLLiveObjects;
import fr.velrolin.kingjouet.models.SLResponseCallback;

/**
 * The application: owns the cookie jar, signs in again at start with stored credentials, and turns
 * the app's links into the screens that show them.
 */
public class KJApplication extends Application {
    private SLCookieManager mCookieManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mCookieManager = new SLCookieManager();

        // What Firebase's own provider does at start on a device.
        FirebaseApp.initializeApp(this);

        KJCustomer customer = KJCustomer.getInstance(this);
        if (customer.canAuthenticate()) {
            customer.authenticate(null);
        }
    }

    public SLCookieManager getCookieManager() {
        return mCookieManager;
    }

    /**
     * From now on the push messages are downloaded for this customer, named by their barcode.
     */
    public void setCustomizedPushURL() {
        String URL = Uri.parse(KJConstants.getInstance(this).getBaseURL()).buildUpon()
                .appendPath("PushMessage")
                .appendQueryParameter("client", KJCustomer.getInstance(this).getBarcode())
                .build().toString();
        SLLiveObjects.getInstance(this).setURLForClass(KJPushMessage.class, URL);
    }

    public Intent handleApplicationActionLink(Context context, String link) {
        return handleApplicationActionLink(context, new SLActionLink(link, false, false));
    }

    /**
     * The Intent that shows a link, or null when nothing should open. A link marked authenticated
     * (the card always) opens the sign-in first while the customer is not signed in.
     */
    public Intent handleApplicationActionLink(Context context, SLActionLink actionLink) {
        String link = actionLink.getURL();
        if (link == null) {
            return null;
        }
        Uri uri = Uri.parse(link);
        KJConfig config = KJConfig.getInstance(this);

        Intent intent;
        boolean authenticated = actionLink.isAuthenticated();
        if (link.equals("kjappli://messages")) {
            intent = new Intent(context, PushMessagesActivity.class);
        } else if (link.equals("kjappli://scanner") || link.equals(config.getScanURL())
                || link.equals(config.getScanDeeplinkURL()) || link.equals(config.getScanDeeplinkAlternativeURL())) {
            intent = new Intent(context, ScanActivity.class);
        } else if (link.equals("kjappli://carte")) {
            intent = new Intent(context, CardActivity.class);
            authenticated = true;
        } else if ("kjappli".equals(uri.getScheme()) && "magiclink".equals(uri.getHost())) {
            // The screen opens once the link has signed the customer in.
            signInWithMagicLink(context, uri.getQueryParameter("email"), uri.getQueryParameter("magiclink"));
            return null;
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            return null;
        }

        if (authenticated && !KJCustomer.getInstance(this).isAuthenticated()) {
            intent = new Intent(context, CheckEmailActivity.class);
        }

        return intent;
    }

    private void signInWithMagicLink(final Context context, final String email, String magicLink) {
        if (email == null || magicLink == null) {
            return;
        }
        KJAPIClient.getInstance(this).authenticateWithUsernameAndMagicLink(email, magicLink, new SLResponseCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                // Here the customer chooses a new password, which signs them in for good.
                final Intent intent = new Intent(context, ResetPasswordActivity.class);
                intent.putExtra("email", email);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(int statusCode) {

            }

            @Override
            public void onComplete() {

            }
        });
    }
}
