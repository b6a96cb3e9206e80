/*
 * Runs the sign-in and account screens under Robolectric against the backEnd of the base class,
 * whose accounts and mails the tests read. Each test types into fields and clicks through the base
 * class helpers, then checks which screens were started and what reached the backEnd. Several
 * tests wait for a started screen or a condition, because the API calls answer asynchronously.
 * assertMainThenCard holds the end state shared by the successful sign-ins: the main screen, the
 * card on top, and a signed-in customer.
 */
package fr.velrolin.kingjouet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJChild;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.SLCallback;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {
    /**
     * The alert text a refused sign-in must show, compared with the latest dialog's message.
     */
    private static final String SIGN_IN_FAILED = "Authentification échouée. Veuillez recommencer.";

    /**
     * The screens read the address from this "email" extra.
     */
    private static Intent withEmail(Class<?> screen, String email) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("email", email);
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        // Compares class names, as the started Intent names its screen by component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Signed in: the main screen comes back with the card on top. */
    private static void assertMainThenCard() throws Exception {
        // Robolectric hands the started screens back last first.
        assertStarted(CardActivity.class, waitForStartedActivity());
        // After the card, the next started screen must be the main one.
        Intent main = nextStartedActivity();
        assertStarted(MainActivity.class, main);
        // The main screen is asked to clear the top, so the sign-in screens above it close.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(KJCustomer.getInstance(RuntimeEnvironment.getApplication()).isAuthenticated());
    }

    @Test
    public void emailCheckSendsEachAddressToItsScreen() throws Exception {
        // setup() takes the screen through create, start and resume, so its views can be used.
        CheckEmailActivity activity = Robolectric.buildActivity(CheckEmailActivity.class).setup().get();
        Button validate = activity.findViewById(R.id.activity_check_email_validate_button);
        // Each row pairs an address with the screen it must open; which screen it gets depends on
        // the account the backEnd holds for that address.
        Object[][] cases = {
                { "nouveau@example.com", CreateAccountActivity.class },
                { "marie.durand@example.com", LoginWithPasswordActivity.class },
                { "paul.martin@example.com", QuickCreateAccountActivity.class },
        };
        for (Object[] test : cases) {
            type(activity, R.id.activity_check_email_email_edit_text, (String) test[0]);
            validate.performClick();
            Intent intent = waitForStartedActivity();
            assertStarted((Class<?>) test[1], intent);
            assertEquals(test[0], intent.getStringExtra("email"));
            // The next case waits for the button to be enabled again, so its click lands on a
            // screen ready for it.
            waitFor(validate::isEnabled);
        }
        // An address with no dot after the at sign gets the alert and starts nothing.
        type(activity, R.id.activity_check_email_email_edit_text, "marie.durand@example");
        validate.performClick();
        assertEquals("Adresse e-mail incorrecte.", latestDialogMessage());
        assertNull(nextStartedActivity());
    }

    /** Fills the child screen that the account screen opened, and hands its result back. */
    private static void saveChild(CreateAccountActivity account, String firstName, boolean delete) throws Exception {
        // The Intent the account screen started for a result; building ChildActivity from it hands
        // the child screen the same extras.
        Intent request = shadowOf(account).getNextStartedActivityForResult().intent;
        ChildActivity child = Robolectric.buildActivity(ChildActivity.class, request).setup().get();
        if (!delete) {
            type(child, R.id.activity_child_first_name_edit_text, firstName);
            ((RadioButton) child.findViewById(R.id.activity_child_female_radio_button)).setChecked(true);
            click(child, R.id.activity_child_birth_date_text_view);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months count from zero here, so 2 is March; the account later sends "2015-03-3".
            date.updateDate(2015, 2, 3);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the date listener update the screen before the next
            // step.
            shadowOf(Looper.getMainLooper()).idle();
            click(child, R.id.activity_child_parent_link_text_view);
            // Picks the first parent link, which the account later sends as Filiation 0.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        }
        // Closing instead of saving is how an existing child is deleted.
        click(child, delete ? R.id.activity_child_close_button : R.id.activity_child_save_button);
        ShadowActivity shadow = shadowOf(child);
        // Hands the child screen's result back to the account screen, as Android does when a
        // screen finishes.
        shadowOf(account).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void accountCreationSendsTheAccountAndItsChildrenThenOpensTheCard() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class, withEmail(CreateAccountActivity.class, "lucie.petit@example.com")).setup().get();
        ((RadioButton) activity.findViewById(R.id.activity_create_account_female_check_box)).setChecked(true);
        type(activity, R.id.activity_create_account_name_edit_text, "Petit");
        type(activity, R.id.activity_create_account_first_name_edit_text, "Lucie");
        type(activity, R.id.activity_create_account_zip_code_edit_text, "33000");
        type(activity, R.id.activity_create_account_city_edit_text, "Bordeaux");
        type(activity, R.id.activity_create_account_password_edit_text, "lucie33");
        ((CheckBox) activity.findViewById(R.id.activity_create_account_garden_check_box)).setChecked(true);

        // Adds Léa, renames her to Léna, adds Tom, then deletes Tom, so a single child is left.
        click(activity, R.id.activity_create_account_add_child_button);
        saveChild(activity, "Léa", false);
        LinearLayout children = activity.findViewById(R.id.activity_create_account_children_linear_layout);
        children.getChildAt(0).findViewById(R.id.list_item_child_first_name_text_view).performClick();
        saveChild(activity, "Léna", false);
        click(activity, R.id.activity_create_account_add_child_button);
        saveChild(activity, "Tom", false);
        children.getChildAt(1).findViewById(R.id.list_item_child_first_name_text_view).performClick();
        saveChild(activity, null, true);
        assertEquals(1, children.getChildCount());
        // A blank child prints its four fields as null.
        assertEquals("CHILD: null null null null", new KJChild().toString());
        // Clears the started screens, so assertMainThenCard sees only those that follow
        // validation.
        forgetStartedActivities();

        click(activity, R.id.activity_create_account_validate_button);
        assertMainThenCard();
        JSONObject account = backEnd.accounts.get("lucie.petit@example.com");
        // The female choice is sent as MME, and the garden box as MAIS.
        assertEquals("MME", account.getString("Civilite"));
        assertEquals("MAIS", account.getString("TypeHabitation"));
        JSONArray sent = account.getJSONArray("Enfants");
        assertEquals(1, sent.length());
        assertEquals("Léna", sent.getJSONObject(0).getString("Prenom"));
        // The day has no leading zero, while the month has one.
        assertEquals("2015-03-3", sent.getJSONObject(0).getString("DateNaissance"));
        assertEquals(2, sent.getJSONObject(0).getInt("Sexe"));
        assertEquals(0, sent.getJSONObject(0).getInt("Filiation"));
    }

    @Test
    public void passwordSignInOpensMainAndCardAndAWrongPasswordGetsTheAlert() throws Exception {
        LoginWithPasswordActivity activity = Robolectric.buildActivity(LoginWithPasswordActivity.class, withEmail(LoginWithPasswordActivity.class, "marie.durand@example.com")).setup().get();
        Button validate = activity.findViewById(R.id.activity_login_with_password_validate_button);
        // A wrong password gets the alert, re-enables the button and starts nothing; the right one
        // then signs in.
        type(activity, R.id.activity_login_with_password_password_edit_text, "mauvais");
        validate.performClick();
        waitFor(() -> SIGN_IN_FAILED.equals(latestDialogMessage()) && validate.isEnabled());
        assertNull(nextStartedActivity());

        type(activity, R.id.activity_login_with_password_password_edit_text, "jouets2024");
        validate.performClick();
        assertMainThenCard();
    }

    @Test
    public void forgottenPasswordSendsTheMagicLinkAndTheSentScreenClosesToMain() throws Exception {
        LoginWithPasswordActivity activity = Robolectric.buildActivity(LoginWithPasswordActivity.class, withEmail(LoginWithPasswordActivity.class, "marie.durand@example.com")).setup().get();
        click(activity, R.id.activity_login_with_password_password_forgot_text_view);
        Intent sent = waitForStartedActivity();
        assertStarted(MagicLinkSentActivity.class, sent);
        // The mailed link carries the address URL-encoded, with the at sign written as %40.
        assertTrue(backEnd.mails.get(0).contains("kjappli://magiclink?email=marie.durand%40example.com&magiclink="));

        // Runs the started Intent as a screen, to test its close button.
        MagicLinkSentActivity sentActivity = launch(sent);
        click(sentActivity, R.id.activity_magic_link_sent_close_button);
        assertStarted(MainActivity.class, nextStartedActivity());
        // Closing opens the main screen and finishes the sent screen.
        assertTrue(sentActivity.isFinishing());
    }

    @Test
    public void magicLinkSignsInSetsANewPasswordAndOpensTheCardOnce() throws Exception {
        // Asks for the magic link straight through the API client, without going through a screen.
        KJAPIClient.getInstance(RuntimeEnvironment.getApplication()).requestMagicLink("marie.durand@example.com", new SLCallback() {
            public void onSuccess() { }
            public void onError() { }
            public void onComplete() { }
        });
        waitFor(() -> backEnd.mails.size() == 1);
        String link = backEnd.mails.get(0).replaceAll("(?s).*(kjappli://\\S+).*", "$1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen's start-up work settles first, then its started screens are cleared, so
        // only what the link opens is checked.
        settle();
        forgetStartedActivities();

        // The link is delivered as a new Intent to the running main screen.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent reset = waitForStartedActivity();
        assertStarted(ResetPasswordActivity.class, reset);
        assertEquals("marie.durand@example.com", reset.getStringExtra("email"));
        ResetPasswordActivity resetActivity = launch(reset);
        type(resetActivity, R.id.activity_reset_password_password_edit_text, "nouveau1");
        click(resetActivity, R.id.activity_reset_password_validate_button);
        // Setting the new password signs the customer in; the backEnd then holds that password.
        assertMainThenCard();
        assertEquals("nouveau1", backEnd.accounts.get("marie.durand@example.com").getString("Password"));

        // The same link a second time and a link with an unknown token both open nothing.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kjappli://magiclink?email=marie.durand%40example.com&magiclink=inconnu")));
        settle();
        assertNull(nextStartedActivity());
    }

    @Test
    public void quickAccountCreationRequestsTheMagicLinkAndAMissingFieldGetsTheAlert() throws Exception {
        QuickCreateAccountActivity activity = Robolectric.buildActivity(QuickCreateAccountActivity.class, withEmail(QuickCreateAccountActivity.class, "paul.martin@example.com")).setup().get();
        type(activity, R.id.activity_quick_create_account_name_edit_text, "Martin");
        type(activity, R.id.activity_quick_create_account_first_name_edit_text, "Paul");
        type(activity, R.id.activity_quick_create_account_zipcode_edit_text, "69003");
        click(activity, R.id.activity_quick_create_account_validate_button);
        assertEquals("Merci de compléter tous les champs.", latestDialogMessage());

        type(activity, R.id.activity_quick_create_account_city_edit_text, "Lyon");
        click(activity, R.id.activity_quick_create_account_validate_button);
        assertStarted(MagicLinkSentActivity.class, waitForStartedActivity());
        assertTrue(backEnd.mails.get(0).startsWith("To: paul.martin@example.com"));
    }

    @Test
    public void storedCredentialsSignInAgainAtStartAndRefreshTheKeptAccountInfo() throws Exception {
        // The application under test; calling onCreate again runs its start-up sign-in with the
        // stored credentials.
        KJApplication application = (KJApplication) RuntimeEnvironment.getApplication();
        KJCustomer customer = KJCustomer.getInstance(application);
        customer.storeUsername("marie.durand@example.com");
        customer.storePassword("jouets2024");
        // An old kept account file with a stale first name, which the sign-in at start must
        // replace.
        FileOutputStream stale = new FileOutputStream(customer.getRemoteCustomerFile());
        stale.write("{\"URObject\": {\"firstName\": \"Ancien\"}}".getBytes("UTF-8"));
        stale.close();

        application.onCreate();
        // The first name from the backEnd shows that the kept account info was refreshed.
        waitFor(() -> "Marie".equals(customer.getFirstName()));
        assertEquals("777100001", customer.getBarcode());
        assertTrue(customer.isAuthenticated());
    }
}
