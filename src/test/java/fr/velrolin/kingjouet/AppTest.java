package fr.velrolin.kingjouet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJConfig;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.KJFilteredMessages;
import fr.velrolin.kingjouet.models.KJHelper;
import fr.velrolin.kingjouet.models.KJPushMessage;
import fr.velrolin.kingjouet.models.KJStats;
import fr.velrolin.kingjouet.models.KJVersion;
import fr.velrolin.kingjouet.models.SLCallback;
import fr.velrolin.kingjouet.models.SLLiveObjects;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInBackEnd;

/**
 * Runs the app against the stand-in back end, started on a copy of stubs/data for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File data;
    protected StandInBackEnd backEnd;

    @Before
    public void startBackEnd() throws Exception {
        data = folder.newFolder("data");
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        backEnd = new StandInBackEnd(data).start();
    }

    /**
     * The app's singletons and preferences outlive a test in Robolectric's class loader: once the
     * requests under way are back, drop them, so the next test's application starts clean.
     */
    @After
    public void stopBackEnd() throws Exception {
        settle();
        backEnd.stop();
        for (String preferences : new String[] { "fr.velrolin.kingjouet.customer", "fr.velrolin.kingjouet.constants" }) {
            RuntimeEnvironment.getApplication().getSharedPreferences(preferences, 0).edit().clear().commit();
        }
        for (Class<?> type : new Class<?>[] { KJAPIClient.class, KJConfig.class, KJConstants.class, KJCustomer.class, KJFilteredMessages.class, KJHelper.class,
                KJPushMessage.class, KJStats.class, KJVersion.class, SLLiveObjects.class, LocalBroadcastManager.class, Picasso.class }) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && (field.getType() == type || field.getType() == boolean.class)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        KJCustomer.messagingToken = null;
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets requests that should change nothing come back. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void forgetStartedActivities() {
        while (nextStartedActivity() != null) { }
    }

    /** Waits for the app to start a screen, and returns its Intent. */
    protected static Intent waitForStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the screen that an Intent of the app names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The message of the dialog shown last (an alert of the app). */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Makes a request of the app with a callback and waits for its answer (not onComplete, which
     * may come first); returns whether it succeeded.
     */
    protected static boolean succeeds(Consumer<SLCallback> request) throws Exception {
        final Boolean[] success = new Boolean[1];
        request.accept(new SLCallback() {
            public void onSuccess() { success[0] = true; }
            public void onError() { success[0] = false; }
            public void onComplete() { }
        });
        waitFor(() -> success[0] != null);
        return success[0];
    }

    /** Signs in as the stand-in's account with a password, the way the app keeps it. */
    protected static void signIn() throws Exception {
        KJCustomer customer = KJCustomer.getInstance(RuntimeEnvironment.getApplication());
        customer.storeUsername("marie.durand@example.com");
        customer.storePassword("jouets2024");
        // onComplete comes once the password is checked, before the account info is back.
        succeeds(customer::authenticate);
    }
}
