/*
 * Collects an email address, prefilled from the stored user name, and checks its format. It then
 * asks the API whether an account exists and opens the matching next screen, passing the address
 * in the "email" extra. checkEmailAddress disables the validate button for the length of the
 * request, and the onComplete callback re-enables it. Every API callback posts its work through
 * runOnUiThread before touching views or starting activities.
 */
package fr.velrolin.kingjouet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.SLResponseCallback;

import org.json.JSONObject;

public class CheckEmailActivity extends AppCompatActivity {

	private EditText mEmailAddressText;
	private Button mValidateButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_email);

		setupInterface();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	private void setupInterface() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Mon compte");

		mEmailAddressText = findViewById(R.id.activity_check_email_email_edit_text);

		if (mEmailAddressText != null) {
			final String userName = KJCustomer.getInstance(this).getStoredUserName();
			if (userName != null && userName.length() > 0) {
				mEmailAddressText.setText(userName);
			}

			mEmailAddressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					hideKeyboard();
					// Returning false leaves the key's default editor action in place after the
					// keyboard is hidden.
					return false;
				}
			});
		}

		mValidateButton = findViewById(R.id.activity_check_email_validate_button);
		if (mValidateButton != null) {
			mValidateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();
					checkEmailAddress();
				}
			});
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mEmailAddressText != null) {
			imm.hideSoftInputFromWindow(mEmailAddressText.getWindowToken(), 0);
			// Focus is cleared as well, so the field doesn't keep the cursor after the keyboard
			// closes.
			mEmailAddressText.clearFocus();
		}
	}

	private void checkEmailAddress() {
		final String emailAddress = mEmailAddressText.getText().toString();

		KJAPIClient apiClient = KJAPIClient.getInstance(CheckEmailActivity.this);
		// An address that fails the client's format check never reaches the network; the error
		// dialog in the else branch handles it.
		if (apiClient.isValidEmailAddress(emailAddress)) {
			// The button is dimmed and disabled to block repeat taps while the request runs;
			// onComplete restores both.
			mValidateButton.setAlpha(0.5f);
			mValidateButton.setEnabled(false);

			apiClient.emailAddressExists(emailAddress, new SLResponseCallback() {
				@Override
				public void onSuccess(int statusCode, final String json) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Both flags default to false, so missing keys or unparsable JSON fall
							// through to account creation.
							boolean exists = false;
							boolean sourceE = false;

							try {
								JSONObject jsonObject = new JSONObject(json);

								if (jsonObject.has("EstDejaExistante")) {
									exists = jsonObject.getBoolean("EstDejaExistante");
								}

								if (jsonObject.has("Source")) {
									// Only a source of exactly "[E]" counts.
									sourceE = jsonObject.getString("Source").equals("[E]");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							Intent intent;

							// An unknown address goes to full account creation, a known one with
							// source "[E]" goes to password login, and any other known one goes to
							// quick account creation.
							if (!exists) {
								intent = new Intent(CheckEmailActivity.this, CreateAccountActivity.class);
								intent.putExtra("email", emailAddress);
								startActivity(intent);
							} else if (sourceE) {
								intent = new Intent(CheckEmailActivity.this, LoginWithPasswordActivity.class);
								intent.putExtra("email", emailAddress);
								startActivity(intent);
							} else {
								intent = new Intent(CheckEmailActivity.this, QuickCreateAccountActivity.class);
								intent.putExtra("email", emailAddress);
								startActivity(intent);
							}
						}
					});
				}

				@Override
				public void onError(int errorCode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(CheckEmailActivity.this)
								.setTitle("Erreur")
								.setMessage("Authentification échouée. Veuillez recommencer.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.show();
						}
					});
				}

				@Override
				public void onComplete() {
					// Re-enables the button dimmed in checkEmailAddress; onSuccess and onError
					// leave it disabled.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mValidateButton.setEnabled(true);
							mValidateButton.setAlpha(1.0f);
						}
					});
				}
			});
		} else {
			new AlertDialog.Builder(CheckEmailActivity.this)
				.setTitle("Erreur")
				.setMessage("Adresse e-mail incorrecte.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Focus returns to the field so the user can correct the address.
						mEmailAddressText.requestFocus();
					}
				})
				.show();
		}
	}
}
