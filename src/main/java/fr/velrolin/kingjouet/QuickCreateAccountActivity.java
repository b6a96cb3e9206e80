/*
 * Collects an email, name, first name, zip code and city to create a customer account, then asks
 * for a magic link to be sent to that email. A click on the button runs validate() and, if every
 * check passes, quickCreateAccount(). That method chains two KJAPIClient calls: createNewAccount
 * first, and requestMagicLink only from its success callback. The validate button is the state
 * shared across the chain: it is dimmed and disabled before the first request and restored by
 * whichever callback ends the chain. All callback work is posted with runOnUiThread so that views
 * and dialogs are changed on the main thread.
 */
package fr.velrolin.kingjouet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.SLCallback;

import java.util.HashMap;
import java.util.Map;

public class QuickCreateAccountActivity extends AppCompatActivity {
    /**
     * Form fields are looked up in setupInterface() and read only when validating and when
     * building the request map.
     */
    private EditText mEmailEditText;
    private EditText mNameEditText;
    private EditText mFirstNameEditText;
    private EditText mZipcodeEditText;
    private EditText mCityEditText;
    /**
     * Also serves as the busy indicator: it is half transparent and disabled while a request chain
     * is running.
     */
    private Button mValidateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_create_account);
        setupInterface();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();

        return true;
    }

    private void setupInterface() {
        // The up arrow is handled by onSupportNavigateUp, which just finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mon compte");

        mEmailEditText = findViewById(R.id.activity_quick_create_account_email_edit_text);
        // The launching intent must carry extras, since getExtras() is dereferenced without a
        // check; its "email" entry prefills the email field.
        if (mEmailEditText != null)
            mEmailEditText.setText(getIntent().getExtras().getString("email"));

        mNameEditText = findViewById(R.id.activity_quick_create_account_name_edit_text);
        mFirstNameEditText = findViewById(R.id.activity_quick_create_account_first_name_edit_text);
        mZipcodeEditText = findViewById(R.id.activity_quick_create_account_zipcode_edit_text);
        mCityEditText = findViewById(R.id.activity_quick_create_account_city_edit_text);

        mValidateButton = findViewById(R.id.activity_quick_create_account_validate_button);
        if (mValidateButton != null)
            mValidateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateAndQuickCreateAccount();
                }
            });
    }

    /**
     * Either starts the network chain or shows one generic dialog; the dialog does not say which
     * field failed.
     */
    private void validateAndQuickCreateAccount() {
        if (validate())
            quickCreateAccount();
        else
            new AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setMessage("Merci de compléter tous les champs.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Checks run in order and stop at the first failure. The email goes through
     * KJAPIClient.isValidEmailAddress, and the other four fields only have to be non-empty, so a
     * single space passes. Example: a valid email with an empty city reaches the last check and
     * returns false.
     */
    private boolean validate() {
        if (!KJAPIClient.getInstance(this).isValidEmailAddress(mEmailEditText.getText().toString()))
            return false;
        if (mNameEditText.getText().toString().length() == 0)
            return false;
        if (mFirstNameEditText.getText().toString().length() == 0)
            return false;
        if (mZipcodeEditText.getText().toString().length() == 0)
            return false;
        if (mCityEditText.getText().toString().length() == 0)
            return false;

        return true;
    }

    private void quickCreateAccount() {
        // The button is disabled before anything is sent, so a second tap cannot start another
        // chain while this one runs; the callbacks at the end of the chain undo this.
        mValidateButton.setAlpha(0.5f);
        mValidateButton.setEnabled(false);

        // Kept final so the callbacks below reuse the same address for the magic-link request,
        // even if the field is edited meanwhile.
        final String emailAddress = mEmailEditText.getText().toString();

        // The map keys are the names that createNewAccount receives. The "PayPk" entry is the
        // constant "FRA" and is not taken from the form.
        Map<String, String> customerData = new HashMap<>();
        customerData.put("Nom", mNameEditText.getText().toString());
        customerData.put("Prenom", mFirstNameEditText.getText().toString());
        customerData.put("Ville", mCityEditText.getText().toString());
        customerData.put("CP", mZipcodeEditText.getText().toString());
        customerData.put("PayPk", "FRA");
        customerData.put("Email", emailAddress);

        KJAPIClient.getInstance(this).createNewAccount(customerData, new SLCallback() {
            @Override
            public void onSuccess() {
                // Runs only after account creation reports success, and sends the magic link to
                // the address captured before the request.
                KJAPIClient.getInstance(QuickCreateAccountActivity.this).requestMagicLink(emailAddress, new SLCallback() {
                    @Override
                    public void onSuccess() {
                        // Opens MagicLinkSentActivity without finishing this activity, so the form
                        // stays below it in the back stack.
                        QuickCreateAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(QuickCreateAccountActivity.this, MagicLinkSentActivity.class);
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        QuickCreateAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(QuickCreateAccountActivity.this)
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
                        // Re-enables the button once the magic-link request reports completion;
                        // this is the only path that restores it after account creation succeeds.
                        QuickCreateAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mValidateButton.setEnabled(true);
                                mValidateButton.setAlpha(1.0f);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
                // After a failed account creation no magic link is requested, so the button is
                // restored here, after the dialog is shown.
                QuickCreateAccountActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(QuickCreateAccountActivity.this)
                                .setTitle("Erreur")
                                .setMessage("Authentification échouée. Veuillez recommencer.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        mValidateButton.setAlpha(1.0f);
                        mValidateButton.setEnabled(true);
                    }
                });
            }

            // Left empty: after a success the button is restored by the magic-link callbacks, and
            // after a failure by onError above.
            @Override
            public void onComplete() {

            }
        });
    }
}
