/*
 * Lets a user whose email came from the previous screen sign in with a password, or ask for a
 * sign-in link by email instead. loginWithPassword checks the password format locally, stores the
 * email and password on the shared customer object, and authenticates. On success it clears the
 * stack to the main screen and opens the card screen. forgotPassword sends a link request and
 * opens MagicLinkSentActivity on success. Both requests disable the validate button while they run
 * and re-enable it in onComplete on the UI thread.
 */
package fr.velrolin.kingjouet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.SLCallback;

/**
 *
 * LoginWithPasswordActivity
 *
 * This class implements the "Login with password" screen.
 *
 */
public class LoginWithPasswordActivity extends AppCompatActivity {
    private EditText mPasswordEditText;
    private Button mValidateButton;
    private TextView mForgotPasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_password);

        setupInterface();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    // Setup the interface
    private void setupInterface() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mon compte");

        mPasswordEditText = findViewById(R.id.activity_login_with_password_password_edit_text);
        if (mPasswordEditText != null) {
            mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    hideKeyboard();
                    // Returning false leaves the editor action to its default handling after the
                    // keyboard is hidden.
                    return false;
                }
            });
        }

        this.mValidateButton = findViewById(R.id.activity_login_with_password_validate_button);
        if (this.mValidateButton != null) {
            this.mValidateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    loginWithPassword();
                }
            });
        }

        mForgotPasswordTextView = findViewById(R.id.activity_login_with_password_password_forgot_text_view);
        if (mForgotPasswordTextView != null) {
            // Underlined through HTML so the text reads like a link.
            mForgotPasswordTextView.setText(Html.fromHtml("<u>JE N'AI PAS MON MOT DE PASSE</u>"));
            mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forgotPassword();
                }
            });
        }
    }

    // Hide the keyboard
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // Uses the password field's window token; if the field was not found, nothing is hidden.
        if (mPasswordEditText != null) {
            inputMethodManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
            mPasswordEditText.clearFocus();
        }
    }

    // Validate the password, then try to authenticate the user with these credentials
    private void loginWithPassword() {
        // The email comes from the launching Intent's extras, which must be present.
        String emailAddress = getIntent().getExtras().getString("email");
        String password = mPasswordEditText.getText().toString();

        // Only a password accepted by the client's format check reaches the server. Otherwise a
        // local dialog is shown and focus returns to the field.
        if (KJAPIClient.getInstance(this).isValidPassword(password)) {
            mValidateButton.setAlpha(0.5f);
            mValidateButton.setEnabled(false);

            KJCustomer customer = KJCustomer.getInstance(this);
            customer.storeUsername(emailAddress);
            // Credentials are stored on the shared customer before authenticate is called.
            customer.storePassword(password);
            customer.authenticate(new SLCallback() {
                @Override
                public void onSuccess() {
                    // The callback may arrive off the main thread, so navigation is posted to the
                    // UI thread.
                    LoginWithPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Go back to the main screen (the user is already logged in)
                            Intent intent = new Intent(LoginWithPasswordActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);

                            // Then show the card screen
                            intent = new Intent(LoginWithPasswordActivity.this, CardActivity.class);
                            LoginWithPasswordActivity.this.startActivity(intent);

                            // Finishing removes this screen, so backing out of the card screen
                            // does not return here.
                            LoginWithPasswordActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onError() {
                    LoginWithPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(LoginWithPasswordActivity.this)
                                    .setTitle("Erreur")
                                    .setMessage("Authentification échouée. Veuillez recommencer.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
                    // The button is restored here rather than in onSuccess or onError, so both
                    // outcomes share one place.
                    LoginWithPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mValidateButton.setEnabled(true);
                            mValidateButton.setAlpha(1.0f);
                        }
                    });
                }
            });
        }
        else {
            new AlertDialog.Builder(LoginWithPasswordActivity.this)
                    .setTitle("Erreur")
                    .setMessage("Invalid password.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mPasswordEditText.requestFocus();
                        }
                    })
                    .show();
        }
    }

    // Request a magic link for the user's email address
    private void forgotPassword() {
        // Uses the same email extra as loginWithPassword; whatever is typed in the password field
        // is ignored.
        String emailAddress = getIntent().getExtras().getString("email");
        // Disabling the validate button during the link request keeps a password login from
        // starting alongside it.
        mValidateButton.setAlpha(0.5f);
        mValidateButton.setEnabled(false);

        KJAPIClient.getInstance(this).requestMagicLink(emailAddress, new SLCallback() {
            @Override
            public void onSuccess() {
                LoginWithPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This screen is not finished, so going back from the confirmation returns
                        // here.
                        Intent intent = new Intent(LoginWithPasswordActivity.this, MagicLinkSentActivity.class);
                        LoginWithPasswordActivity.this.startActivity(intent);
                    }
                });
            }

            @Override
            public void onError() {
                LoginWithPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(LoginWithPasswordActivity.this)
                                .setTitle("Erreur")
                                .setMessage("Authentification échouée. Veuillez recommencer.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
                // As in loginWithPassword, the button is restored here for both outcomes.
                LoginWithPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mValidateButton.setEnabled(true);
                        mValidateButton.setAlpha(1.0f);
                    }
                });
            }
        });
    }
}
