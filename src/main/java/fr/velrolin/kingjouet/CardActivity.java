/*
 * Shows the customer's loyalty card artwork, picking one of two card images by ambassador status,
 * then overlays the customer's barcode on it. setupInterface sets the card image first and then
 * asks the customer model for the barcode image. The success callback reads the card bitmap back
 * out of backgroundImageView, draws the decoded barcode file onto a copy, and swaps that copy in.
 * The ambassador check runs twice, once for the artwork and once for the barcode position, so the
 * two stay in step.
 */
package fr.velrolin.kingjouet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.SLCallback;

public class CardActivity extends AppCompatActivity {

	/**
	 * Shared with the barcode callback, which reads the card bitmap back from this view.
	 */
	ImageView backgroundImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);

		setupInterface();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	private void setupInterface() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Ma carte KING PREMIUM");

		backgroundImageView = findViewById(R.id.activity_card_background_image_view);

		if (backgroundImageView != null) {
			final KJCustomer customer = KJCustomer.getInstance(this);

			if (customer.isAmbassador()) {
				backgroundImageView.setImageResource(R.drawable.carte_ambassadeur);
			} else {
				backgroundImageView.setImageResource(R.drawable.carte_de_fidelite);
			}

			customer.getBarcodeImage(CardActivity.this, new SLCallback() {
				@Override
				public void onSuccess() {
					// Draw the barcode on top of the card image

					Bitmap cardBitmap = ((BitmapDrawable)backgroundImageView.getDrawable()).getBitmap();
					Bitmap barcodeBitmap = BitmapFactory.decodeFile(customer.getBarcodeFile().getAbsolutePath());

					// A new bitmap of the card's size and config is painted with the card at the
					// identity matrix, so the barcode is composited onto a copy rather than onto
					// the resource bitmap.
					Bitmap result = Bitmap.createBitmap(cardBitmap.getWidth(), cardBitmap.getHeight(), cardBitmap.getConfig());
					Canvas canvas = new Canvas(result);
					canvas.drawBitmap(cardBitmap, new Matrix(), null);

					// The source rectangle spans the whole barcode, so it is scaled into the
					// target rather than cropped.
					Rect barcodeRectSource = new Rect();
					barcodeRectSource.top = 0;
					barcodeRectSource.left = 0;
					barcodeRectSource.right = barcodeBitmap.getWidth();
					barcodeRectSource.bottom = barcodeBitmap.getHeight();

					// The card layout is defined for a 257 px wide image
					float imageScale = (float)((double)cardBitmap.getWidth() / 257);

					Rect barcodeRectTarget = new Rect();

					// Example: a 514 px wide card gives a scale of 2.0, so the barcode square is
					// 352 px at left 80, with top 420 for ambassadors or 400 otherwise.
					if (customer.isAmbassador()) {
						barcodeRectTarget.left = (int)(40.0 * imageScale);
						barcodeRectTarget.top = (int)(210.0 * imageScale);
						barcodeRectTarget.bottom = barcodeRectTarget.top + (int)(176.0 * imageScale);
						barcodeRectTarget.right = barcodeRectTarget.left + (int)(176.0 * imageScale);
					} else {
						barcodeRectTarget.left = (int)(40.0 * imageScale);
						barcodeRectTarget.top = (int)(200.0 * imageScale);
						barcodeRectTarget.bottom = barcodeRectTarget.top + (int)(176.0 * imageScale);
						barcodeRectTarget.right = barcodeRectTarget.left + (int)(176.0 * imageScale);
					}

					canvas.drawBitmap(barcodeBitmap, barcodeRectSource, barcodeRectTarget, null);

					backgroundImageView.setImageBitmap(result);
				}

				// onComplete and onError do nothing, so on failure the card stays shown without a
				// barcode.
				@Override
				public void onComplete() {

				}

				@Override
				public void onError() {

				}
			});
		}
	}


}
