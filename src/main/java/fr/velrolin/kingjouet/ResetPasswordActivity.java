/*
 * Lets the user choose a new password and then signs them in with it. The address comes from the
 * launching intent's "email" extra and the password from the single field. resetPassword() checks
 * the password locally and sends it with KJAPIClient.resetPassword; on success it stores both
 * credentials in KJCustomer and calls authenticate. A successful sign-in replaces this screen with
 * MainActivity and CardActivity on top of it. Every failure shows a dialog whose OK button puts
 * focus back on the password field, and callbacks post their UI work with runOnUiThread.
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
import fr.velrolin.kingjouet.models.SLCallback;

public class ResetPasswordActivity extends AppCompatActivity {
    private EditText mPasswordEditText;
    private Button mValidateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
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

        mPasswordEditText = findViewById(R.id.activity_reset_password_password_edit_text);
        if (mPasswordEditText != null)
            mPasswordEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    hideKeyboard();

                    return false;
                }
            });

        mValidateButton = findViewById(R.id.activity_reset_password_validate_button);
        if (mValidateButton != null)
            mValidateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the request so it is out of the way when a
                    // result or an error dialog appears.
                    hideKeyboard();
                    resetPassword();
                }
            });
    }

    /**
     * Closes the soft keyboard through the password field's window token and drops focus from the
     * field; the error dialogs give focus back with requestFocus. Does nothing if the field was
     * not found in the layout.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mPasswordEditText != null) {
            imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
            mPasswordEditText.clearFocus();
        }
    }

    private void resetPassword() {
        // Read at click time from the launching intent, which must carry extras. The address is
        // not sent with the reset request; it is only stored as the username afterwards.
        final String emailAddress = getIntent().getExtras().getString("email");
        final String password = mPasswordEditText.getText().toString();

        // The local rule in KJAPIClient.isValidPassword decides whether any request is sent; a
        // rejected password only shows the "Invalid password." dialog.
        if (KJAPIClient.getInstance(this).isValidPassword(password)) {
            KJAPIClient.getInstance(this).resetPassword(password, new SLCallback() {
                @Override
                public void onSuccess() {
                    // Credentials are stored on the shared KJCustomer before authenticate is
                    // called. authenticate takes no credentials of its own, so they must be in
                    // place first.
                    KJCustomer customer = KJCustomer.getInstance(ResetPasswordActivity.this);
                    customer.storeUsername(emailAddress);
                    customer.storePassword(password);

                    customer.authenticate(new SLCallback() {
                        @Override
                        public void onSuccess() {
                            ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // MainActivity is started first with CLEAR_TOP, which removes
                                    // any activities above an existing MainActivity in the task,
                                    // and with NO_ANIMATION so it shows without a transition.
                                    // CardActivity is then started above it, and finishing this
                                    // activity leaves MainActivity directly under CardActivity.
                                    Intent intent = new Intent(ResetPasswordActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);

                                    Intent cardIntent = new Intent(ResetPasswordActivity.this, CardActivity.class);
                                    startActivity(cardIntent);

                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // Shows the same message as a failed reset request; OK returns focus
                            // to the password field for another try.
                            ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(ResetPasswordActivity.this)
                                            .setTitle("Erreur")
                                            .setMessage("Authentification échouée. Veuillez recommencer.")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    mPasswordEditText.requestFocus();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }

                        // Nothing to do on completion, because this flow sets no busy state that
                        // needs to be restored.
                        @Override
                        public void onComplete() {

                        }
                    });
                }

                @Override
                public void onError() {
                    ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(ResetPasswordActivity.this)
                                    .setTitle("Erreur")
                                    .setMessage("Authentification échouée. Veuillez recommencer.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mPasswordEditText.requestFocus();
                                        }
                                    })
                                    .show();
                        }
                    });
                }

                @Override
                public void onComplete() {

                }
            });
        } else
            new AlertDialog.Builder(this)
                    .setTitle("Erreur")
                    .setMessage("Invalid password.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mPasswordEditText.requestFocus();
                        }
                    })
                    .show();
    }
}
