/*
 * Hosts the home screen: it builds the header, search field, slide-out left menu, bottom bar and
 * two list fragments, then keeps them current. onCreate registers the device, wires the views,
 * asks for permissions, checks Play services and registers the device again once the Firebase
 * instance token arrives. Each onResume checks for app updates, rebuilds the bottom bar, reloads
 * both fragments and listens for local broadcasts that repeat those reloads or refresh the badge,
 * until onPause stops listening. Header buttons, bottom bar items, searches and incoming view
 * links all become intents through the application's action-link handler, and only a non-null
 * intent is started.
 */
package fr.velrolin.kingjouet;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.KJMenu;
import fr.velrolin.kingjouet.models.KJPushMessage;
import fr.velrolin.kingjouet.models.KJStats;
import fr.velrolin.kingjouet.models.KJVersion;
import fr.velrolin.kingjouet.models.SLActionLink;
import fr.velrolin.kingjouet.models.SLCallback;
import fr.velrolin.kingjouet.models.SLLiveObjects;
import fr.velrolin.kingjouet.models.VersionString;
import fr.velrolin.kingjouet.views.HomeListFragment;
import fr.velrolin.kingjouet.views.LeftMenuListFragment;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Either found in the fragment manager after recreation or added new by setupInterface;
     * reloaded on every resume and on each home broadcast.
     */
    private HomeListFragment mHomeFragment;
    private LeftMenuListFragment mLeftMenuFragment;
    /**
     * Slide-out menu container; its enabled flag doubles as the open or closed state read by
     * toggleLeftMenu.
     */
    private RelativeLayout leftMenu;
    private LinearLayout bottomBar;
    /**
     * Set once an upgrade screen or dialog has been shown, so later resumes of this same activity
     * instance show neither again. It is a plain field, so a newly created activity starts with it
     * false.
     */
    private boolean mUpgradeDialogShown = false;
    private TextView mBadgeCountTextView;
    private EditText mSearchEditText;


    /*
    LifeCycle of the activity
     */



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /**
         * Register the device.
         */
        KJCustomer.getInstance(this).registerDevice();


        /**
         * Activate the interface.
         */
        setupInterface();


        /**
         * Request permissions.
         */
        requestPermissions();

        /**
         * Check if we have google push ability.
         */
        checkPlayServices();


        // The token arrives asynchronously. The listener is bound to this activity through the
        // Tasks API, so it is removed when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                Log.d("SMATH", String.format("REGISTRATION TOKEN IN MAIN %s", token));


                // The static field is set before the second registerDevice call, so the token is
                // in place when that call runs; the first call at the top of onCreate runs before
                // any token is known.
                KJCustomer.messagingToken = token;
                KJCustomer.getInstance(MainActivity.this).registerDevice();
            }
        });

        // Sends the launch intent through the same path as later intents, so a view link that
        // starts the app is handled the same way as one that arrives while it is running. A screen
        // recreated from saved state has handled its launch link already.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Acts only on ACTION_VIEW intents that carry a data URI; other actions, or a view intent with
     * no data, are ignored. onCreate also calls it directly for the launch intent.
     */
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // The handler may return null, for example when it does not map the link to a screen,
            // so the intent is started only when one comes back.
            Intent processedIntent = ((KJApplication)getApplication()).handleApplicationActionLink(this, data);
            if (processedIntent != null) {
                startActivity(processedIntent);
            }
        }
    }


    @Override
    protected void onResume() {
        // Runs on first display and on every return to the screen, so update checks, data reloads,
        // statistics and the badge are refreshed each time the user comes back.
        super.onResume();

        /**
         * Check for app updates.
         */
        checkForAppUpdates();

        /**
         * Reload the displayed data.
         */
        reloadData();


        /**
         * Register the receivers.
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadMenuReceiver, new IntentFilter("fr.velrolin.kingjouet.models.KJMenu.new_data_available"));
        // Registered here and removed in onPause, so broadcasts update the screen only while it is
        // in the foreground. The action strings have to match those the models send.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadHomeReceiver, new IntentFilter("fr.velrolin.kingjouet.models.KJHome.new_data_available"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshBadgeCountReceiver, new IntentFilter("fr.velrolin.kingjouet.models.KJPushMessage.new_data_available"));


        /**
         * Update the statistics.
         */
        KJStats.getInstance(this).update();
        /**
         * Update the badge information.
         */
        refreshBadgeCount();

    }

    /**
     * Unregisters exactly the three receivers registered in onResume, keeping each register call
     * paired with an unregister call.
     */
    @Override
    protected void onPause() {
        /**
         * Unregister the receivers.
         */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshBadgeCountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadHomeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadMenuReceiver);

        super.onPause();
    }

    private BroadcastReceiver mReloadMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mLeftMenuFragment is set by setupInterface during onCreate, before onResume
            // registers this receiver.
            rebuildBottomBar();
            mLeftMenuFragment.reloadData();
        }
    };


    private BroadcastReceiver mReloadHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mHomeFragment != null) {
                mHomeFragment.reloadData();
            }
        }
    };



    private BroadcastReceiver mRefreshBadgeCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadgeCount();
        }
    };


    /**
     * Rebuilds the bottom bar from the stored menus and asks each fragment to reload. onResume
     * calls it each time the screen comes back.
     */
    private void reloadData() {
        rebuildBottomBar();
        if (mLeftMenuFragment != null) {
            mLeftMenuFragment.reloadData();
        }
        if (mHomeFragment != null) {
            mHomeFragment.reloadData();
        }
    }

    /*



                UI Setup



     */

    private void setupInterface() {
        /**
         * Remove the action bar.
         */
        getSupportActionBar().hide();


        /**
         * Setup the header actions.
         */

        // The left menu button (hamburger).
        Button leftMenuButton = findViewById(R.id.activity_main_header_left_menu_button);

        // The slide out menu and the button that is going to show/hide it.
        leftMenu = findViewById(R.id.activity_main_left_menu);
        // Starts the menu hidden by shifting it left by its own layout width; a menu 300 px wide,
        // for example, begins at -300. Disabling it marks it as closed for toggleLeftMenu.
        leftMenu.setTranslationX(leftMenu.getLayoutParams().width * -1);
        leftMenu.setEnabled(false);
        if (leftMenuButton != null) {
            leftMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLeftMenu();
                }
            });
        }
        // The messages button.
        ImageButton rightMenuButton = findViewById(R.id.activity_main_header_right_menu_button);
        if (rightMenuButton != null) {
            rightMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the messages screen through the action-link handler; the badge's click
                    // listener below does the same.
                    Intent intent = ((KJApplication)getApplication()).handleApplicationActionLink(MainActivity.this, "kjappli://messages");
                    if (intent != null) {
                        startActivity(intent);
                    }

                }
            });
        }




        /**
         * Create the maintab fragment if need be.
         */
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the fragment manager restores fragments into their containers. Each
        // fragment is therefore looked up first and added only when absent, so a second copy is
        // never stacked in the same container.
        mHomeFragment = (HomeListFragment)fragmentManager.findFragmentById(R.id.activity_main_home_items);
        if (mHomeFragment == null) {
            mHomeFragment = new HomeListFragment();
            fragmentManager.beginTransaction().add(R.id.activity_main_home_items, mHomeFragment).commit();
        }

        /**
         * Create the left menu fragment (slide out menu) if need be.
         */
        mLeftMenuFragment = (LeftMenuListFragment)fragmentManager.findFragmentById(R.id.activity_main_left_menu_items);
        if (mLeftMenuFragment == null) {
            mLeftMenuFragment = new LeftMenuListFragment();
            fragmentManager.beginTransaction().add(R.id.activity_main_left_menu_items, mLeftMenuFragment).commit();
        }

        /**
         * The bottom bar.
         */
        bottomBar = findViewById(R.id.activity_main_bottom_bar);


        /**
         * The debug text field.
         */
        TextView debugTextView = findViewById(R.id.activity_main_debug_text_view);

        if (debugTextView != null) {
            // Shows the debug text view only when KJConstants reports a debug configuration.
            if (KJConstants.getInstance(this).isDebug()) {
                debugTextView.setVisibility(View.VISIBLE);
            }
            else {
                debugTextView.setVisibility(View.GONE);
            }
        }

        /**
         * The scan button.
         */
        ImageView scanImageButton = findViewById(R.id.activity_main_top_bar_scan_image_button);
        if (scanImageButton != null) {
            scanImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the scanner screen through the same action-link handler as the other
                    // header buttons.
                    Intent intent = ((KJApplication)getApplication()).handleApplicationActionLink(MainActivity.this, "kjappli://scanner");
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
        }


        /**
         * The search field.
         */
        mSearchEditText = findViewById(R.id.activity_main_top_search_edit_text);
        if (mSearchEditText != null) {
            // Fires for any editor action the field reports, without checking actionId. It runs
            // the same search as the search icon.
            mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Runs the search.
                    search();
                    // Hides the keyboard.
                    hideKeyboard();
                    // Returning false lets the default editor-action handling run after the
                    // search.
                    return false;
                }
            });

        }

        /**
         * The search button next to the search field.
         */
        ImageView searchImageView = findViewById(R.id.activity_main_top_search_image_view);
        if (searchImageView !=null ) {
            searchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the search.
                    search();

                    // Hides the keyboard.
                    hideKeyboard();
                }
            });
        }
        

        /**
         * The badge for the unread messages.
         */
        mBadgeCountTextView = findViewById(R.id.activity_main_header_right_menu_badge_text_view);
        if (mBadgeCountTextView != null) {
            // Starts hidden with a placeholder; refreshBadgeCount, called on each resume, sets the
            // real value.
            mBadgeCountTextView.setText("!");
            mBadgeCountTextView.setVisibility(View.GONE);
            mBadgeCountTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ((KJApplication)getApplication()).handleApplicationActionLink(MainActivity.this, "kjappli://messages");
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
        }

    }

    /**
     * Reads the unread push message count and shows the badge only when that count is above zero.
     * The broadcast receiver for new push data also calls it.
     */
    public void refreshBadgeCount() {
        int unreadMessages = KJPushMessage.getUnreadCountInContext(this);

        if (mBadgeCountTextView != null) {
            if (unreadMessages > 0) {
                mBadgeCountTextView.setVisibility(View.VISIBLE);
            }
            else {
                mBadgeCountTextView.setVisibility(View.GONE);
            }

            // Counts below 9 are shown as digits and 9 or more as "!"; for example 3 shows "3" and
            // 12 shows "!".
            if (unreadMessages < 9) {
                mBadgeCountTextView.setText(String.format("%d", unreadMessages));
            }
            else {
                mBadgeCountTextView.setText("!");
            }
        }
    }


    private void rebuildBottomBar() {
        // Clears the bottom bar and refills it from the currently valid bottom menus, one inflated
        // row per menu, in the order the list returns them.
        ArrayList<KJMenu> menus = KJMenu.allValidBottom(this);

        /**
         * Delete the previous menu content.
         */
        bottomBar.removeAllViews();

        // One shared params object with weight 1 for every row, so the rows divide the bar
        // equally; four menus each take a quarter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        for (KJMenu item : menus) {

            /**
             * Build the menu layout.
             */
            RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.list_item_menu_bottom, null);
            // The menu model is kept as the row's tag.
            layout.setTag(item);

            /**
             * Setup the image.
             */
            ImageView imageView = layout.findViewById(R.id.list_item_menu_bottom_image_view);
            // Picasso loads the image asynchronously and puts it into the view when it arrives.
            Picasso.with(this).load(item.getImageURL()).into(imageView);

            /**
             * Setup the button.
             */
            Button button = layout.findViewById(R.id.list_item_menu_bottom_button);
            if (item.getActionLink() != null) {
                // The button holds its own clone of the action link as its tag, and the click
                // handler reads it back from the clicked view. One listener body therefore serves
                // every item, and an item without a link gets no listener.
                button.setTag(item.getActionLink().clone());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The type check means a button whose tag is not an action link does
                        // nothing when clicked.
                        if (view.getTag() instanceof SLActionLink) {
                            Intent intent = ((KJApplication)getApplication()).handleApplicationActionLink(MainActivity.this, (SLActionLink)view.getTag());
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    }
                });
            }


            /**
             * Add the menu.
             */
            layout.setLayoutParams(params);
            bottomBar.addView(layout);
        }


    }


    private void updateInterface() {


    }


    /**
     * Downloads the version objects, then compares versions once the request finishes, whatever
     * its outcome.
     */
    private void checkForAppUpdates() {
        /**
         * Load KJVersion data
         */
        SLLiveObjects.getInstance(this).downloadForClass(KJVersion.class, new SLCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onComplete() {
                // Runs on completion whether or not the download succeeded, so the check uses
                // whatever version information is stored locally. A screen the user has left shows
                // nothing; the next one checks again when it resumes.
                if (!isFinishing()) {
                    showAppUpdates();
                }
            }
        });


    }

    /**
     * Reloads the stored version information and compares the running version with two thresholds.
     * Being older than the minimum opens UpgradeActivity, and being older only than the latest
     * version offers an optional store dialog. Nothing is shown if any of the three strings is
     * null, or once mUpgradeDialogShown is set.
     */
    private void showAppUpdates() {
        KJVersion kjVersion =  KJVersion.getInstance(this);
        kjVersion.reloadVersionInformation();
        String minimumVersion = kjVersion.getMinimumVersion();
        String lastVersion = kjVersion.getLastVersion();
        String currentVersion = kjVersion.getCurrentVersion();
        if (currentVersion != null && minimumVersion != null && lastVersion != null) {

            VersionString versionString = new VersionString();
            // Failed a block check : launch the upgrade screen.
            if (versionString.currentVersion(currentVersion).isOlderThan(minimumVersion) && mUpgradeDialogShown == false) {
                // The flag is set before the screen or dialog is shown, so a second completion in
                // the same instance shows nothing.
                mUpgradeDialogShown = true;
                // Launch activity.
                Intent intent = new Intent(MainActivity.this, UpgradeActivity.class);
                startActivity(intent);
            }
            else if (versionString.currentVersion(currentVersion).isOlderThan(lastVersion) && mUpgradeDialogShown == false) {
                mUpgradeDialogShown = true;
                // The optional dialog can be dismissed with "Non merci", and the app stays usable.
                new AlertDialog.Builder(this)
                        .setTitle("Mise à jour")
                        .setMessage("Bonjour,\n\nUne nouvelle version de cette application est disponible dans le store.")
                        .setPositiveButton("Installer", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the appPackageName
                                String appPackageName = MainActivity.this.getPackageName();
                                // The package name goes into both links, so either link opens this
                                // app's own store page.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    // In case play store is not available try via browser
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));

                                }
                                dialog.dismiss();

                            }
                        })

                        .setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

    }




    /*



                User Permissions



     */

    // Permissions variables.
    private static final int REQUEST_PERMISSION_LOCAL_STORAGE_REQUEST_CODE = 3;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Runtime permissions exist only from API 23, so earlier versions skip the check. One missing
     * permission is enough to request all four at once.
     */
    private void requestPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The permission we want.
            String[] permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
            };

            // Check which one are missing.
            boolean denied = false;
            for (String permission : permissions ) {
                // Keeps looping after the first missing permission; the result is the same, since
                // one denial already sets the flag.
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                }
            }

            // If we're missing some, we request them all.
            if (denied) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_LOCAL_STORAGE_REQUEST_CODE);
            }

        }
    }

    /**
     * Returns true only when Play services are available. A problem the user can resolve shows the
     * library's error dialog, and any other problem finishes the activity. onCreate ignores the
     * return value.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {

                // Without Play services and with no way for the user to fix that, the screen
                // closes.
                finish();
            }
            return false;
        }
        return true;
    }


    /*



            Left menu management



     */

    public void toggleLeftMenu() {
        // An enabled menu is treated as open.
        if (leftMenu.isEnabled()) {
            closeLeftMenu();
        }
        else {
            openLeftMenu();
        }
    }

    public void closeLeftMenu() {
        leftMenu.setEnabled(false);
        // Marks the menu closed and animates it left by its layout width, off the screen's left
        // edge.
        leftMenu.animate().x(leftMenu.getLayoutParams().width * -1);
    }

    public void openLeftMenu() {
        leftMenu.setEnabled(true);
        // Marks the menu open and slides it to x 0.
        leftMenu.animate().x(0);
    }

    /**
     * Hides the soft keyboard using the search field's window token, then removes focus from the
     * field.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        if (mSearchEditText != null) {
            mSearchEditText.clearFocus();
        }
    }

    /**
     * Does nothing for empty input. The typed text is turned into a search link and opened through
     * the action-link handler, and the field is then cleared. Any exception, including one from
     * encoding, is printed and leaves the typed text in place.
     */
    private void search() {
        String search = mSearchEditText.getText().toString();
        if (search != null && search.length() > 0) {
            try {
                // Spaces become hyphens before URL encoding, and the same encoded text fills both
                // the path and the query; "lego city", for example, becomes "lego-city" in both
                // places.
                String searchEncoded = URLEncoder.encode(search.replaceAll(" ", "-"), "UTF-8");
                String url = String.format("http://www.toy-shop.example/jeux-jouets/recherche/%s/page1.htm?recherche=%s", searchEncoded, searchEncoded);
                SLActionLink actionLink = new SLActionLink(url, false, false);
                actionLink.setTitle("Recherche");
                Intent intent = ((KJApplication)getApplication()).handleApplicationActionLink(MainActivity.this, actionLink);
                if (intent != null) {
                    startActivity(intent);
                }
                mSearchEditText.setText("");
            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }
}
