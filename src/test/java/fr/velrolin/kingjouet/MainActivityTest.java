/*
 * Exercises the main screen against the back end's data files: startup and device registration,
 * refresh on resume, version checks, the left menu, the bottom bar and home zones, the header
 * buttons and app links. Most tests start through startMain. It waits until the bottom bar, the
 * home list and the left menu hold the counts the served files give, then settles and drains the
 * activities started so far. After that, each nextStartedActivity returns only what the action
 * under test opened. Tests change what is served by rewriting files in this test's data copy with
 * editData, so the app's next download sees the change.
 */
package fr.velrolin.kingjouet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.views.HomeListFragment;
import fr.velrolin.kingjouet.views.LeftMenuListFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
    /**
     * These fields are set by startMain; the version test builds its own MainActivity and leaves
     * them unset.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HomeListFragment home;
    private LeftMenuListFragment leftMenu;
    private LinearLayout bottomBar;

    /** Launches the main screen and waits for the live data to fill it. */
    private void startMain() throws Exception {
        // setup runs the activity through create, start and resume, so its requests for live data
        // are already under way when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bottomBar = activity.findViewById(R.id.activity_main_bottom_bar);
        // Both fragments are found by their container ids in the support fragment manager; the
        // casts assume those containers hold these fragment types.
        home = (HomeListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_home_items);
        leftMenu = (LeftMenuListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_left_menu_items);
        // The expected counts come from the served data: four bottom buttons, two home rows and
        // four left-menu entries. Each adapter is checked for null first, because the lists have
        // none until their data arrives.
        waitFor(() -> bottomBar.getChildCount() == 4 && home.getListAdapter() != null && home.getListAdapter().getCount() == 2
                && leftMenu.getListAdapter() != null && leftMenu.getListAdapter().getCount() == 4);
        // Settling lets the remaining requests come back before the started activities are
        // drained. Otherwise a late start could be mistaken for the result of the action under
        // test.
        settle();
        forgetStartedActivities();
    }

    /**
     * Does a plain text replacement in this test's copy of the file. If `from` is absent, the file
     * is written back unchanged and the later wait times out.
     */
    private void editData(String name, String from, String to) throws Exception {
        File file = new File(data, name);
        // The file is read and written as UTF-8 so that accented text in the data survives.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void startRegistersTheDeviceAndFillsTheScreenFromLiveData() throws Exception {
        startMain();
        // Registration is asynchronous, so the test waits until the back end holds a device record
        // keyed by the app's device id.
        waitFor(() -> backEnd.devices.containsKey(KJConstants.getInstance(activity).getDeviceId()));
        assertEquals("Ma carte", ((fr.velrolin.kingjouet.models.KJMenu) leftMenu.getListAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_debug_text_view).getVisibility());
    }

    @Test
    public void resumeDownloadsChangedDataAgainAndOnlyThat() throws Exception {
        startMain();
        // Collects the action of each local broadcast received after startup.
        final List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // The receiver is registered after startMain and filters only the home and menu new-data
        // actions, so the first load is not counted.
        IntentFilter filter = new IntentFilter("fr.velrolin.kingjouet.models.KJHome.new_data_available");
        filter.addAction("fr.velrolin.kingjouet.models.KJMenu.new_data_available");
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        // Changes one bottom entry's type so it is placed nowhere. This alters the menu file while
        // the home file stays as it was.
        editData("Menu.json", "\"titre\": \"Magasins\", \"image\": \"http://localhost:8089/backoffice/images/menu4.png\", \"type\": \"bas\"",
                "\"titre\": \"Magasins\", \"image\": \"http://localhost:8089/backoffice/images/menu4.png\", \"type\": \"aucun\"");
        // Pausing and resuming the activity is what makes it check the data again.
        controller.pause().resume();
        // One entry has left the bottom bar, so its button count goes from 4 to 3.
        waitFor(() -> bottomBar.getChildCount() == 3);
        settle();
        // Exactly one broadcast arrives, and it is the menu's: the unchanged home data is not
        // announced again.
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).endsWith("KJMenu.new_data_available"));
    }

    @Test
    public void versionBelowTheMinimumOpensTheUpgradeScreenAndBelowTheLatestAsksToInstall() throws Exception {
        // A minimum of 1.0.1 is above the app's own version, which RulesTest shows as 1.0, since
        // 1.0 compares older than 1.0.1.
        editData("Version.json", "\"version_minimum\": \"1.0\"", "\"version_minimum\": \"1.0.1\"");
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent upgrade;
        // Other screens may start first, so the loop skips Intents until the upgrade screen's
        // arrives. waitForStartedActivity fails the test if none comes within its time limit.
        do {
            upgrade = waitForStartedActivity();
        } while (!upgrade.getComponent().getClassName().equals(UpgradeActivity.class.getName()));
        // launch opens the screen from the Intent as the system would, so the check reads the
        // upgrade screen's button text.
        assertEquals("Mettre à jour", text(launch(upgrade), R.id.activity_upgrade_button));

        // The match text relies on the first edit, which left 1.0.1 just before the latest-version
        // field. The minimum goes back to 1.0, so there is no upgrade screen, and the latest
        // becomes 1.10, which compares newer than 1.0 number by number.
        editData("Version.json", "\"version_minimum\": \"1.0.1\", \"derniere_version\": \"1.0\"", "\"version_minimum\": \"1.0\", \"derniere_version\": \"1.10\"");
        String install = "Bonjour,\n\nUne nouvelle version de cette application est disponible dans le store.";
        // Closed before the versions are back: no prompt on it.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).create().start();
        left.get().finish();
        left.resume();
        settle();
        // This also passes when no dialog was shown at all, because the latest message is then
        // null.
        assertNotEquals(install, latestDialogMessage());
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new main screen that is not finishing must show the install prompt.
        waitFor(() -> install.equals(latestDialogMessage()));
    }

    @Test
    public void leftMenuOpensClosesAndOpensItsEntries() throws Exception {
        startMain();
        // The tests take the menu view's enabled state as whether the left menu is open.
        View menu = activity.findViewById(R.id.activity_main_left_menu);
        click(activity, R.id.activity_main_header_left_menu_button);
        assertTrue(menu.isEnabled());
        click(activity, R.id.activity_main_header_left_menu_button);
        assertFalse(menu.isEnabled());

        click(activity, R.id.activity_main_header_left_menu_button);
        // Position 3 is the fourth served entry. Picking it must close the menu and open its link
        // as a plain ACTION_VIEW.
        shadowOf(leftMenu.getListView()).performItemClick(3);
        assertFalse(menu.isEnabled());
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.toy-shop.example/magasins", intent.getDataString());
    }

    @Test
    public void bottomBarAndHomeZonesOpenTheirLinksAndAskForSignInWhereMarked() throws Exception {
        startMain();
        // Nobody is signed in, so the first bottom button, which is marked as needing sign-in,
        // leads to the email check screen.
        bottomBar.getChildAt(0).findViewById(R.id.list_item_menu_bottom_button).performClick();
        assertEquals(CheckEmailActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        bottomBar.getChildAt(1).findViewById(R.id.list_item_menu_bottom_button).performClick();
        assertEquals(ScanActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // The first home row is built straight from the adapter. Its links layout must hold one
        // child per zone.
        View row = home.getListAdapter().getView(0, null, home.getListView());
        ViewGroup zones = row.findViewById(R.id.list_item_home_links_layout);
        assertEquals(2, zones.getChildCount());
        // The second zone opens a web link. The first zone, marked as needing sign-in, leads to
        // the email check while signed out.
        zones.getChildAt(1).performClick();
        assertEquals("https://www.toy-shop.example/nouveautes", nextStartedActivity().getDataString());
        zones.getChildAt(0).performClick();
        assertEquals(CheckEmailActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** Taps the middle of a view through the window, where the header buttons show their words. */
    private void tap(int id) {
        // Unlike performClick, the tap goes through the window, so it reaches whichever view lies
        // on top at that point.
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a view at (100,20) that is 40 wide and 30 high is tapped at (120,35).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and up events share one timestamp and carry no meta state, so they form a
        // single tap.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the click handling posted by the touch events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerButtonsSearchTheTypedTermAndOpenScannerAndMessages() throws Exception {
        startMain();
        // With the search field empty, a tap on search starts nothing.
        tap(R.id.activity_main_top_search_image_view);
        assertNull(nextStartedActivity());

        type(activity, R.id.activity_main_top_search_edit_text, "lego city");
        tap(R.id.activity_main_top_search_image_view);
        // The space in the typed term becomes a hyphen in both the path and the query, and the
        // field is cleared after the search.
        assertEquals("http://www.toy-shop.example/jeux-jouets/recherche/lego-city/page1.htm?recherche=lego-city", nextStartedActivity().getDataString());
        assertEquals("", text(activity, R.id.activity_main_top_search_edit_text));
        tap(R.id.activity_main_top_bar_scan_image_button);
        assertEquals(ScanActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        tap(R.id.activity_main_header_right_menu_button);
        assertEquals(PushMessagesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appLinksOpenTheirScreensAndTheCardNeedsSignIn() throws Exception {
        startMain();
        // Each link is paired with the screen it should start. The card link leads to the email
        // check while signed out. A null expectation skips the screen check.
        String[][] links = {
                { "kjappli://messages", PushMessagesActivity.class.getName() },
                { "kjappli://scanner", ScanActivity.class.getName() },
                { "https://www.toy-shop.example/scan", ScanActivity.class.getName() },
                { "kjappli://carte", CheckEmailActivity.class.getName() },
                { "https://www.toy-shop.example/", null },
        };
        for (String[] link : links) {
            // newIntent hands the link to the running main screen, as a link arriving while the
            // screen is open would be.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            Intent intent = nextStartedActivity();
            // The link itself serves as the failure message. For the null row, both sides are
            // null, so that row only checks that handling the link throws nothing.
            assertEquals(link[0], link[1], link[1] == null ? null : intent.getComponent().getClassName());
        }
        // A string with no scheme starts nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bonjour")));
        assertNull(nextStartedActivity());

        // Once signed in, the same card link opens the card itself.
        signIn();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kjappli://carte")));
        assertEquals(CardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A link that starts the app opens its screen once, not again when the screen is recreated.
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kjappli://messages"))).setup();
        // recreate rebuilds the activity with the same launching Intent, which must not open the
        // messages screen a second time.
        linked.recreate();
        int opened = 0;
        // Drains every started Intent and counts those for the messages screen. The null check
        // skips Intents without a component, such as web links.
        for (Intent intent; (intent = nextStartedActivity()) != null; ) {
            opened += intent.getComponent() != null && intent.getComponent().getClassName().equals(PushMessagesActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, opened);
    }
}
