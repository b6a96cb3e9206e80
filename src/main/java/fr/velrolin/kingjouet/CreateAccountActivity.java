/*
 * Collects a new customer's details and a list of children on one form, then registers the account
 * through a chain of three asynchronous calls. Children are kept in mChildren and edited in
 * ChildActivity: addChild and editChild launch it, onActivityResult applies the returned save or
 * delete, and updateChildren redraws the list from mChildren each time. After validation,
 * createAccount sends the account fields, then on success the children and housing type, then
 * stores the credentials and authenticates. Only after all three succeed does it open the main and
 * card screens. Each failure along the chain shows an error dialog and re-enables the validate
 * button.
 */
package fr.velrolin.kingjouet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJChild;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.SLCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * CreateAccountActivity
 *
 * This class implements the "Create account" screen.
 *
 */
public class CreateAccountActivity extends AppCompatActivity {
    /**
     * Adding and editing a child share this request code, so onActivityResult tells the two apart
     * only by the returned position, which is -1 for a new child.
     */
    private static final int ADD_CHILD_REQUEST = 3000;
    private EditText mEmailEditText;
    private RadioButton mMaleRadioButton;
    private RadioButton mFemaleRadioButton;
    private EditText mNameEditText;
    private EditText mFirstNameEditText;
    private EditText mAddressEditText;
    private EditText mZipcodeEditText;
    private EditText mCityEditText;
    private EditText mPhoneNumberEditText;
    private EditText mMobileNumberEditText;
    private EditText mPasswordEditText;
    private TextView mChildrenTextView;
    private LinearLayout mChildrenLinearLayout;
    private Button mAddChildButton;
    private CheckBox mGardenCheckBox;
    private Button mValidateButton;
    /**
     * Children entered so far, in display order. The list index is the position passed to and
     * returned from ChildActivity, so removing one shifts the positions of those after it, which
     * is why updateChildren rebuilds every row and its click handler.
     */
    private ArrayList<KJChild> mChildren;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        // Created before setupInterface, because setupInterface ends with updateChildren, which
        // reads the list size.
        mChildren = new ArrayList<>();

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

        mEmailEditText = findViewById(R.id.activity_create_account_email_edit_text);
        if (mEmailEditText != null) {
            // Prefills the email passed by the launching screen under the key email. getExtras()
            // is dereferenced without a check, so the launching Intent must carry extras.
            mEmailEditText.setText(getIntent().getExtras().getString("email"));
        }

        mMaleRadioButton = findViewById(R.id.activity_create_account_male_check_box);
        mFemaleRadioButton = findViewById(R.id.activity_create_account_female_check_box);
        mNameEditText = findViewById(R.id.activity_create_account_name_edit_text);
        mFirstNameEditText = findViewById(R.id.activity_create_account_first_name_edit_text);
        mAddressEditText = findViewById(R.id.activity_create_account_address_edit_text);
        mZipcodeEditText = findViewById(R.id.activity_create_account_zip_code_edit_text);
        mCityEditText = findViewById(R.id.activity_create_account_city_edit_text);
        mPhoneNumberEditText = findViewById(R.id.activity_create_account_phone_number_edit_text);
        mMobileNumberEditText = findViewById(R.id.activity_create_account_mobile_number_edit_text);
        mPasswordEditText = findViewById(R.id.activity_create_account_password_edit_text);
        mChildrenTextView = findViewById(R.id.activity_create_account_children_text_view);
        mChildrenLinearLayout = findViewById(R.id.activity_create_account_children_linear_layout);
        mGardenCheckBox = findViewById(R.id.activity_create_account_garden_check_box);

        this.mAddChildButton = findViewById(R.id.activity_create_account_add_child_button);
        if (this.mAddChildButton != null) {
            this.mAddChildButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addChild();
                }
            });
        }

        this.mValidateButton = findViewById(R.id.activity_create_account_validate_button);
        if (this.mValidateButton != null) {
            this.mValidateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateAndCreateAccount();
                }
            });
        }

        // Draws the initial empty state (placeholder text shown, list hidden), since mChildren is
        // still empty here.
        updateChildren();
    }

    // Add a child
    private void addChild() {
        Intent intent = new Intent(CreateAccountActivity.this, ChildActivity.class);
        // Position -1 tells ChildActivity, and later onActivityResult, that this is a new child
        // rather than an edit.
        intent.putExtra("position", -1);
        startActivityForResult(intent, ADD_CHILD_REQUEST);
    }

    // Edit a child
    private void editChild(int position) {
        // Positions outside the list are ignored, so no ChildActivity is started for a missing
        // child.
        if (position >= 0 && position < mChildren.size()) {
            KJChild child = mChildren.get(position);

            Intent intent = new Intent(CreateAccountActivity.this, ChildActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("first_name", child.getFirstName());
            intent.putExtra("gender", child.getGender());
            // The birth date travels as epoch milliseconds, and onActivityResult turns it back
            // into a Date with new Date(long).
            intent.putExtra("birth_date", child.getBirthDate().getTime());
            intent.putExtra("parent_link", child.getParentLink());

            startActivityForResult(intent, ADD_CHILD_REQUEST);
        }
    }

    // Handle the result from the child creation activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes leave the list untouched.
        if (requestCode == ADD_CHILD_REQUEST && resultCode == RESULT_OK) {
            KJChild child;
            // The action is read from the extras and compared with equals, so the result Intent
            // must carry extras and an action. Any value other than save or delete changes nothing
            // but still triggers updateChildren.
            String action = data.getExtras().getString("action");
            int position = data.getExtras().getInt("position", -1);

            if (action.equals("save")) {
                // A negative position appends a new child; otherwise the entry at that index is
                // updated in place. For example, position 1 with two children edits the second
                // one.
                if (position < 0) {
                    child = new KJChild();
                    mChildren.add(child);
                }
                else {
                    child = mChildren.get(position);
                }
                child.setFirstName(data.getExtras().getString("first_name"));
                child.setGender(data.getExtras().getString("gender"));
                child.setBirthDate(new Date(data.getExtras().getLong("birth_date")));
                child.setParentLink(data.getExtras().getString("parent_link"));
            }

            if (action.equals("delete")) {
                // Deletion is bounds-checked, so a delete for a child that was never saved
                // (position -1) does nothing.
                if (position >= 0 && position < mChildren.size()) {
                    mChildren.remove(position);
                }
            }

            // Redrawn after every result, so row positions match list indexes again after an
            // insert or removal.
            updateChildren();
        }
    }

    // Validate the data, then create the account
    private void validateAndCreateAccount() {
        // createAccount runs only when every check in validate passes. A single dialog covers all
        // failures without saying which field failed.
        if (validate()) {
            createAccount();
        }
        else {
            new AlertDialog.Builder(CreateAccountActivity.this)
                    .setTitle("Erreur")
                    .setMessage("Merci de compléter tous les champs.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    // Validate all the form fields
    private boolean validate() {
        // Checks stop at the first failure. Email and password follow the client's own rules,
        // gender needs one radio button checked, and name, first name, zip code and city only need
        // to be non-empty. Address and both phone numbers are not checked and may be sent empty.
        if (!KJAPIClient.getInstance(this).isValidEmailAddress(mEmailEditText.getText().toString())) {
            return false;
        }

        if (!KJAPIClient.getInstance(this).isValidPassword(mPasswordEditText.getText().toString())) {
            return false;
        }

        if (!(mFemaleRadioButton.isChecked() || mMaleRadioButton.isChecked())) {
            return false;
        }

        if (mNameEditText.getText().toString().length() == 0) {
            return false;
        }

        if (mFirstNameEditText.getText().toString().length() == 0) {
            return false;
        }

        if (mZipcodeEditText.getText().toString().length() == 0) {
            return false;
        }

        if (mCityEditText.getText().toString().length() == 0) {
            return false;
        }

        return true;
    }

    // Update the list of children
    private void updateChildren() {
        // An empty list shows the placeholder text and hides the container. Otherwise the
        // container is cleared and one row is inflated per child.
        if (mChildren.size() == 0) {
            mChildrenTextView.setVisibility(View.VISIBLE);
            mChildrenLinearLayout.setVisibility(View.GONE);
        }
        else {
            mChildrenTextView.setVisibility(View.GONE);
            mChildrenLinearLayout.setVisibility(View.VISIBLE);
            // Clearing first keeps rows from piling up, since this runs after every add, edit and
            // delete.
            mChildrenLinearLayout.removeAllViews();

            for (int i = 0; i < mChildren.size(); i ++) {
                KJChild child = mChildren.get(i);
                RelativeLayout linearLayout = (RelativeLayout) View.inflate(this, R.layout.list_item_child, null);

                TextView firstNameTextView = linearLayout.findViewById(R.id.list_item_child_first_name_text_view);
                firstNameTextView.setText(child.getFirstName());

                // Copies the loop index into a final local so each row's handler edits its own
                // child; for example, the third row calls editChild(2).
                final int position = i;
                firstNameTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editChild(position);
                    }
                });

                mChildrenLinearLayout.addView(linearLayout);
            }
        }
    }

    // Create the account (send the request to the server), then store the associated
    // credentials
    private void createAccount() {
        // Dims and disables the button so a second tap cannot start another registration while the
        // requests run. Each onError path restores it.
        mValidateButton.setAlpha(0.5f);
        mValidateButton.setEnabled(false);

        // Email and password are final so the nested callbacks can store them as login credentials
        // once registration succeeds.
        final String emailAddress = mEmailEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();
        // Gender is M when the male button is checked and F otherwise. validate has already
        // ensured that one of the two is checked.
        String gender = mMaleRadioButton.isChecked() ? "M" : "F";

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("Password", password);
        requestParams.put("Civilite", KJAPIClient.getInstance(this).accountGenderToAPIValue(gender));
        requestParams.put("Nom", mNameEditText.getText().toString());
        requestParams.put("Prenom", mFirstNameEditText.getText().toString());
        requestParams.put("Adresse", mAddressEditText.getText().toString());
        requestParams.put("Ville", mCityEditText.getText().toString());
        requestParams.put("Telephone", mPhoneNumberEditText.getText().toString());
        requestParams.put("Mobile", mMobileNumberEditText.getText().toString());
        requestParams.put("CP", mZipcodeEditText.getText().toString());
        // The country value is fixed, not taken from the form.
        requestParams.put("PayPk", "FRA");
        requestParams.put("Email", emailAddress);

        KJAPIClient.getInstance(this).createNewAccount(requestParams, new SLCallback() {
            @Override
            public void onSuccess() {
                // Children and housing type go in a second request, made only after account
                // creation succeeded.
                Map<String, Object> additionalInfoParams = new HashMap<>();

                ArrayList<Map<String, Object>> childrenParams = new ArrayList<Map<String, Object>>();
                for (KJChild child : mChildren) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("Prenom", child.getFirstName());
                    params.put("DateNaissance", KJAPIClient.getInstance(CreateAccountActivity.this).dateToAPIValue(child.getBirthDate()));
                    params.put("Sexe", KJAPIClient.getInstance(CreateAccountActivity.this).childGenderToAPIValue(child.getGender()));
                    params.put("Filiation", KJAPIClient.getInstance(CreateAccountActivity.this).parentLinkToAPIValue(child.getParentLink()));
                    childrenParams.add(params);
                }

                // The garden checkbox maps to Y or N, which the client converts to the API's
                // housing type value.
                String houseType = mGardenCheckBox.isChecked() ? "Y" : "N";
                additionalInfoParams.put("Enfants", childrenParams);
                additionalInfoParams.put("TypeHabitation", KJAPIClient.getInstance(CreateAccountActivity.this).accountHouseTypeToAPIValue(houseType));

                KJAPIClient.getInstance(CreateAccountActivity.this).setAccountAdditionalInfo(additionalInfoParams, new SLCallback() {
                    @Override
                    public void onSuccess() {
                        // Stores the same email and password used for registration on the shared
                        // customer, then authenticates with it.
                        KJCustomer customer = KJCustomer.getInstance(CreateAccountActivity.this);
                        customer.storeUsername(emailAddress);
                        customer.storePassword(password);

                        customer.authenticate(new SLCallback() {
                            @Override
                            public void onSuccess() {
                                // The callback may run off the main thread, so navigation is
                                // posted to the UI thread.
                                CreateAccountActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the stack back to MainActivity, opens the card
                                        // screen on top of it, then finishes this form.
                                        Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        CreateAccountActivity.this.startActivity(intent);

                                        Intent nextIntent = new Intent(CreateAccountActivity.this, CardActivity.class);
                                        CreateAccountActivity.this.startActivity(nextIntent);

                                        CreateAccountActivity.this.finish();
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                CreateAccountActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(CreateAccountActivity.this)
                                                .setTitle("Erreur")
                                                .setMessage("Authentification échouée. Veuillez recommencer.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();

                                        // Reached after both account requests succeeded but
                                        // sign-in failed. The button is re-enabled so the user can
                                        // try again.
                                        mValidateButton.setAlpha(1.0f);
                                        mValidateButton.setEnabled(true);
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }

                    @Override
                    public void onError() {
                        CreateAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(CreateAccountActivity.this)
                                        .setTitle("Erreur")
                                        .setMessage("Authentification échouée. Veuillez recommencer.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError() {
                CreateAccountActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(CreateAccountActivity.this)
                                .setTitle("Erreur")
                                .setMessage("Authentification échouée. Veuillez recommencer.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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

            @Override
            public void onComplete() {

            }
        });
    }
}
