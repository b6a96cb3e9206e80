/*
 * Shows a live camera preview that decodes one barcode and hands its text to
 * KJApplication.handleApplicationActionLink, which maps it to an Intent. onCreate sets up the
 * BarcodeView with a single-decode callback, and onResume and onPause start and stop the camera
 * along with the activity's lifecycle. A scan that maps to an Intent starts it and closes the
 * scanner.
 */
package fr.velrolin.kingjouet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import fr.velrolin.kingjouet.config.KJApplication;

import java.util.List;

public class ScanActivity extends AppCompatActivity {
    private BarcodeView barcodeView = null;
    private ProgressDialog mProgressDialog;

    /**
     * Fires when a result is decoded. The preview is paused before the content is handled, so the
     * camera stops while the next screen opens.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                String text = result.getText();
                barcodeView.pause();
                ScanActivity.this.handleScannedCode(text);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setupInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Reports a cancelled result to a caller that started this screen for a result.
        setResult(RESULT_CANCELED);
        finish();

        return true;
    }

    private void setupInterface() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Lecteur de QR Code");

        if (barcodeView == null) {
            // initialize barcode view

            barcodeView = findViewById(R.id.scan_activity_compound_bar_code_view);
            // decodeSingle reports one decoded result to the callback rather than decoding
            // continuously.
            barcodeView.decodeSingle(callback);
        }
    }

    /**
     * When the application returns null for the content, nothing is started and the scanner stays
     * open with the preview paused.
     */
    public void handleScannedCode(String scannedContent) {
        KJApplication kjApplication = (KJApplication) getApplication();
        Intent intent = kjApplication.handleApplicationActionLink(kjApplication, scannedContent);

        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }
}
