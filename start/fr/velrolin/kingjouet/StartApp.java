/*
 * Starts the app as a phone would, with Robolectric as its host: the application is created, the
 * launcher intent opens MainActivity, the app's own start-up runs against the stand-in back end
 * (stubs/; started here when nothing answers at its address), and what the screen shows is
 * written to target/screen.png and printed. With -Dlink=<app link>, the link is then handed to
 * MainActivity as a VIEW intent and the screen it opens is shown the same way. Not a test:
 *   mvn -q test -Dtest=StartApp [-Dlink=kjappli://messages]
 */
package fr.velrolin.kingjouet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.velrolin.kingjouet.config.KJConstants;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInBackEnd;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        URI api = URI.create(KJConstants.getInstance(app).getApiURL());
        StandInBackEnd backEnd = null;
        try (Socket socket = new Socket(api.getHost(), api.getPort())) {
            System.out.println("Using the stand-in back end at " + api);
        } catch (Exception notRunning) {
            backEnd = new StandInBackEnd(new File("stubs/data")).start();
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Activity shown = follow(main.get());
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            System.out.println("Opening " + link);
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            shown = follow(shown);
        }
        show(shown);
        if (backEnd != null) {
            backEnd.stop();
        }
    }

    /** Lets the app work for a while, then opens the screen it started last, if any. */
    private static Activity follow(Activity current) throws Exception {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        if (next == null) {
            return current;
        }
        if (next.getComponent() == null) {
            System.out.println("Handed on outside the app: " + next);
            return current;
        }
        return follow(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + activity.getClass().getSimpleName() + " (picture: target/screen.png)");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString() : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (!text.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getClass().getSimpleName() + ": (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
