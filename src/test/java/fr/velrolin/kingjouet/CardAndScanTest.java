/*
 * Drives the card screen and the scanner screen through Robolectric. The card test signs in twice,
 * with the account's ambassador flag first off and then on. For each card it checks the corner
 * colour of the drawn bitmap and that black barcode pixels appear in a band whose top row differs
 * between the two layouts. It then puts a server answering 503 on the back end's port, and
 * afterwards leaves nothing listening there, to check that both failures reach the callback and
 * leave no barcode file. The scanner test takes the private barcode callback by reflection and
 * feeds it decoded results directly.
 */
package fr.velrolin.kingjouet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.sun.net.httpserver.HttpServer;

import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.models.KJCustomer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics let the test read back, pixel by pixel, what the app drew into the card bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardAndScanTest extends AppTest {

    /** Opens the card and waits for the barcode to be drawn on it; returns the picture. */
    private static Bitmap drawnCard() throws Exception {
        // A new CardActivity is built on each call, so the card reflects the customer state set
        // just before it.
        ImageView image = Robolectric.buildActivity(CardActivity.class).setup().get().findViewById(R.id.activity_card_background_image_view);
        // The artwork comes from the resources, immutable; the card with its barcode is drawn anew.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().isMutable());
        // This line is reached only once the bitmap is mutable, meaning the drawn card has
        // replaced the resource artwork. The cast assumes the drawable stays a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Checks a 176 by 176 square whose left edge is x=40 and whose top edge is the given row, and
     * returns on the first black pixel. For example, a top of 200 covers rows 200 to 375.
     */
    private static boolean hasBlack(Bitmap bitmap, int top) {
        for (int x = 40; x < 216; x++) {
            for (int y = top; y < top + 176; y++) {
                // This is an exact match with opaque black, so grey or blended pixels do not
                // count.
                if (bitmap.getPixel(x, y) == 0xFF000000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cardShowsTheCustomersArtworkWithTheServedBarcodeDrawnOnIt() throws Exception {
        // The flag is changed in the back end's account record before sign-in, so the account info
        // the app fetches carries it.
        backEnd.accounts.get("marie.durand@example.com").put("Ambassadeur", false);
        signIn();
        Bitmap standard = drawnCard();
        // Pixel (10,10) lies outside the barcode square, so it reads the artwork itself. Pixel
        // (100,390) lies below rows 200 to 375, so the artwork shows there too.
        assertEquals(0xFF1E5AA8, standard.getPixel(10, 10));
        assertTrue(hasBlack(standard, 200));
        assertEquals(0xFF1E5AA8, standard.getPixel(100, 390));

        backEnd.accounts.get("marie.durand@example.com").put("Ambassadeur", true);
        // Signing in again fetches the account info anew, so the next card picks up the changed
        // flag.
        signIn();
        Bitmap ambassador = drawnCard();
        assertEquals(0xFFC9A227, ambassador.getPixel(10, 10));
        // The ambassador layout is checked for its barcode from row 210 rather than 200.
        assertTrue(hasBlack(ambassador, 210));

        // A barcode server that answers with an error, then none at all: the card hears of each
        // failure and keeps no barcode, so the next card fetches one again.
        KJCustomer customer = KJCustomer.getInstance(RuntimeEnvironment.getApplication());
        // Deleting the kept barcode file forces the next request to go over the network.
        customer.getBarcodeFile().delete();
        // Stopping the back end frees its port so that the failing server can bind to it.
        backEnd.stop();
        // The port comes from the app's own base URL, so the failing server answers exactly where
        // the app sends its requests.
        int port = Uri.parse(KJConstants.getInstance(RuntimeEnvironment.getApplication()).getBaseURL()).getPort();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The server replies 503, where a length of -1 means no body, and then closes the
        // exchange.
        failing.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        failing.start();
        try {
            // This is the first failure: an HTTP error answer.
            assertTrue(barcodeFails(customer));
        } finally {
            // stop(0) closes at once, so the next request finds nothing listening on the port.
            failing.stop(0);
        }
        // This is the second failure: no server at all on the port.
        assertTrue(barcodeFails(customer));
        // Neither failure may leave a barcode file behind, or the card would reuse it.
        assertFalse(customer.getBarcodeFile().exists());
        // With the back end restarted and no file kept, the card has to fetch the barcode again.
        backEnd.start();
        assertTrue(hasBlack(drawnCard(), 210));
    }

    /** Asks for the barcode image as the card does; true when the answer is an error. */
    private static boolean barcodeFails(KJCustomer customer) throws Exception {
        // A plain Activity is built for each call to serve as the context the request takes.
        // succeeds waits for onSuccess or onError, so the negation is true on an error.
        return !succeeds(callback -> customer.getBarcodeImage(Robolectric.buildActivity(Activity.class).setup().get(), callback));
    }

    @Test
    public void scannerOpensADecodedAppLinkAndStaysOpenOnPlainText() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The callback field is private; reading it by reflection lets the test skip the camera
        // and deliver results directly.
        Field field = ScanActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(scan);

        // The Result is built with no raw bytes and no points. Text that is not an app link must
        // neither finish the scanner nor start another screen.
        callback.barcodeResult(new BarcodeResult(new Result("bonjour", null, null, BarcodeFormat.QR_CODE), null));
        assertFalse(scan.isFinishing());
        assertNull(nextStartedActivity());

        // An app link opens the messages screen, and the scanner then finishes itself.
        callback.barcodeResult(new BarcodeResult(new Result("kjappli://messages", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(PushMessagesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }
}
