/*
 * Checks the model rules without any screens. It covers the API client's input checks and form
 * value mapping, version comparison, live object parsing and validity, and the persistence of read
 * and deleted marks. It also covers the merging of config and version entries and the live object
 * cache with its SHA-1 hash. keep writes JSON into this test's data copy under the file name
 * served for a class, then downloads it through SLLiveObjects. That lets each test control exactly
 * what the app receives.
 */
package fr.velrolin.kingjouet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.velrolin.kingjouet.models.KJAPIClient;
import fr.velrolin.kingjouet.models.KJConfig;
import fr.velrolin.kingjouet.models.KJCustomer;
import fr.velrolin.kingjouet.models.KJFilteredMessage;
import fr.velrolin.kingjouet.models.KJFilteredMessages;
import fr.velrolin.kingjouet.models.KJHome;
import fr.velrolin.kingjouet.models.KJMenu;
import fr.velrolin.kingjouet.models.KJPushMessage;
import fr.velrolin.kingjouet.models.KJVersion;
import fr.velrolin.kingjouet.models.SLLiveObjects;
import fr.velrolin.kingjouet.models.VersionString;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Serves the text as a live class and lets the app keep it; returns whether the download succeeded. */
    private boolean keep(Class<?> liveClass, String json) throws Exception {
        // The file name is the class's simple name without its first two characters, plus .json;
        // for example, KJMenu gives Menu.json.
        Files.write(new File(data, liveClass.getSimpleName().substring(2) + ".json").toPath(), json.getBytes("UTF-8"));
        // The result is true on onSuccess and false on onError.
        return succeeds(callback -> SLLiveObjects.getInstance(context).downloadForClass(liveClass, callback));
    }

    @Test
    public void apiClientChecksInputAndMapsFormValues() {
        KJAPIClient client = KJAPIClient.getInstance(context);
        // A plus tag in the local part is accepted. A domain without a dot is rejected, and null
        // is rejected rather than throwing.
        assertTrue(client.isValidEmailAddress("marie.durand+jouets@example.fr"));
        assertFalse(client.isValidEmailAddress("marie.durand@example"));
        assertFalse(client.isValidEmailAddress(null));
        // The shortest accepted password is four characters: "abcd" passes and "abc" does not.
        assertTrue(client.isValidPassword("abcd"));
        assertFalse(client.isValidPassword("abc"));
        assertFalse(client.isValidPassword(null));
        assertEquals("M", client.accountGenderToAPIValue("M"));
        assertEquals("MME", client.accountGenderToAPIValue("F"));
        assertEquals("MAIS", client.accountHouseTypeToAPIValue("Y"));
        assertEquals("APPT", client.accountHouseTypeToAPIValue("N"));
        assertEquals(1, client.childGenderToAPIValue("M"));
        assertEquals(2, client.childGenderToAPIValue("F"));
        // The five parent links, in the order getParentLinks returns them, map to codes that are
        // not consecutive.
        int[] codes = { 0, 1, 3, 4, 7 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], client.parentLinkToAPIValue(client.getParentLinks()[i]));
        }
        // Only year, month and day are set. The expected text shows the month with a leading zero
        // and the day without one.
        Calendar date = Calendar.getInstance();
        date.set(2015, Calendar.MARCH, 5);
        assertEquals("2015-03-5", client.dateToAPIValue(date.getTime()));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        VersionString version = new VersionString();
        // The parts are compared as numbers, not as text, so 9 is below 10.
        assertTrue(version.currentVersion("1.9").isOlderThan("1.10"));
        assertFalse(version.currentVersion("1.10").isOlderThan("1.9"));
        // Missing trailing parts count as zero, so 2.0 and 2.0.0 are equal in both directions.
        assertFalse(version.currentVersion("2.0").isOlderThan("2.0.0"));
        assertFalse(version.currentVersion("2.0.0").isOlderThan("2.0"));
        assertTrue(version.currentVersion("2.0").isOlderThan("2.0.1"));
        // The first differing number decides: 2 against 1 makes 1.2 newer, whatever follows in
        // 1.1.9.
        assertFalse(version.currentVersion("1.2").isOlderThan("1.1.9"));
    }

    @Test
    public void liveObjectsParseTheirFieldsAndJudgeTheirValidity() throws Exception {
        // Three actions are given, and the empty second one is dropped, leaving 2 links. The "1"
        // values for authentification and blank become true flags on the matching link.
        KJHome home = new KJHome(context, new JSONObject("{\"couleur\": \"ff0000\", \"date_debut\": \"2020-01-1\", \"date_fin\": \"2099-12-31\","
                + " \"action1\": \"kjappli://carte\", \"authentification1\": \"1\", \"action2\": \"\", \"action3\": \"https://www.toy-shop.example/\", \"blank3\": \"1\", \"titre3\": \"Site\"}"));
        // A six-digit colour gets a leading '#'. The three-digit colour below gives null instead.
        assertEquals("#ff0000", home.getBackgroundColor());
        assertEquals(2, home.getActionLinks().size());
        assertTrue(home.getActionLinks().get(0).isAuthenticated());
        assertEquals("https://www.toy-shop.example/", home.getActionLinks().get(1).getURL());
        assertTrue(home.getActionLinks().get(1).isBlank());
        assertFalse(home.getActionLinks().get(1).isAuthenticated());
        // The entry is valid when the current date falls between its start and end dates. A start
        // date in the future makes the second entry invalid.
        assertTrue(home.isValid());
        assertNull(new KJHome(context, new JSONObject("{\"couleur\": \"f00\"}")).getBackgroundColor());
        assertFalse(new KJHome(context, new JSONObject("{\"date_debut\": \"2099-01-1\", \"date_fin\": \"2099-12-31\"}")).isValid());

        // For a menu entry, the "apple" flag marks the link as needing sign-in, and the entry's
        // title becomes the link's title.
        KJMenu menu = new KJMenu(context, new JSONObject("{\"titre\": \"Carte\", \"action\": \"kjappli://carte\", \"apple\": \"1\", \"date_debut\": \"2020-01-1\", \"date_fin\": \"2099-12-31\"}"));
        assertTrue(menu.getActionLink().isAuthenticated());
        assertEquals("Carte", menu.getActionLink().getTitle());
        assertTrue(menu.isValid());
        // An entry without a title is invalid even within its dates.
        assertFalse(new KJMenu(context, new JSONObject("{\"action\": \"x\", \"date_debut\": \"2020-01-1\", \"date_fin\": \"2099-12-31\"}")).isValid());

        // The end date has passed, so the message is not valid. It is still new because it has
        // never been marked read.
        KJPushMessage message = new KJPushMessage(context, new JSONObject("{\"id\": 7, \"message\": \"Bonjour #prenom #nom !\", \"action\": \"kjappli://carte\", \"datedeb\": \"2020-01-1\", \"datefin\": \"2020-01-6\"}"));
        // Unlike the menu entry above, a push message's card link is not marked as needing
        // sign-in.
        assertFalse(message.getActionLink().isAuthenticated());
        assertTrue(message.isNewMessage());
        assertFalse(message.isValid());
        // With no name stored, both placeholders drop out and the greeting reads "Bonjour !".
        assertEquals("Bonjour !", message.getParsedMessage(KJCustomer.getInstance(context)));

        // An entry that can't be judged is left out, the others stay in order.
        keep(KJHome.class, "[{\"fichier\": \"a.png\"}, {\"fichier\": \"b.png\", \"date_debut\": \"2020-01-1\", \"date_fin\": \"2099-12-31\"}]");
        // The first entry has no dates, so it cannot be judged and is left out. Only the dated
        // second entry remains.
        assertEquals(1, SLLiveObjects.getInstance(context).getAllValid(KJHome.class).size());
        assertEquals("b.png", SLLiveObjects.getInstance(context).getAllValid(KJHome.class).get(0).getImageURL());
    }

    @Test
    public void filteredMessagesAreKeptAcrossInstancesAndApplyToMessages() throws Exception {
        // The marks go through the shared instance. A new instance made with the constructor then
        // reads them back from storage rather than from memory.
        KJFilteredMessages filtered = KJFilteredMessages.getInstance(context);
        filtered.markMessageAsRead(1);
        filtered.markMessageAsDeleted(2);
        KJFilteredMessages reloaded = new KJFilteredMessages(context);
        KJFilteredMessage read = reloaded.getFilteredMessageByIdentifier(1);
        KJFilteredMessage deleted = reloaded.getFilteredMessageByIdentifier(2);
        // A message marked read is no longer new, and it is not deleted.
        assertFalse(read.newMessage);
        assertFalse(read.deleted);
        assertTrue(deleted.deleted);
        // An id that was never marked gives null.
        assertNull(reloaded.getFilteredMessageByIdentifier(3));

        keep(KJPushMessage.class, "[{\"id\": 1, \"message\": \"a\", \"datedeb\": \"2020-01-1\", \"datefin\": \"2099-12-31\"},"
                + " {\"id\": 2, \"message\": \"b\", \"datedeb\": \"2020-01-1\", \"datefin\": \"2099-12-31\"},"
                + " {\"id\": 3, \"message\": \"c\", \"datedeb\": \"2020-01-1\", \"datefin\": \"2099-12-31\"}]");
        // Message 2 is deleted and left out, leaving two. Of those, message 1 is read, so only
        // message 3 counts as unread.
        assertEquals(2, KJPushMessage.getValidFilteredMessages(context).size());
        assertEquals(1, KJPushMessage.getUnreadCountInContext(context));
    }

    @Test
    public void configAndVersionMergeTheirEntriesInOrder() throws Exception {
        // Entries merge in order: a later non-empty value overrides an earlier one, while the
        // empty url_scan in the second entry leaves the first entry's value in place.
        keep(KJConfig.class, "[{\"url_scan\": \"https://a.example/scan\", \"url_scan_deeplink\": \"kjappli://scan\"},"
                + " {\"url_scan\": \"\", \"url_scan_deeplink\": \"kjappli://scan2\", \"url_scan_deeplink_alternative_android\": \"https://b.example/scan\"}]");
        KJConfig config = KJConfig.getInstance(context);
        assertEquals("https://a.example/scan", config.getScanURL());
        assertEquals("kjappli://scan2", config.getScanDeeplinkURL());
        assertEquals("https://b.example/scan", config.getScanDeeplinkAlternativeURL());

        // The same merge applies here: the empty minimum keeps 1.0, and the latest version comes
        // from the second entry.
        keep(KJVersion.class, "[{\"version_minimum\": \"1.0\", \"derniere_version\": \"1.2\"}, {\"version_minimum\": \"\", \"derniere_version\": \"1.3\"}]");
        KJVersion version = KJVersion.getInstance(context);
        assertEquals("1.0", version.getMinimumVersion());
        assertEquals("1.3", version.getLastVersion());
        // The current version is the app's own, not a served value.
        assertEquals("1.0", version.getCurrentVersion());
    }

    @Test
    public void liveObjectsKeepWhatTheyDownloadWithItsHashAndKeepItOnAFailure() throws Exception {
        SLLiveObjects liveObjects = SLLiveObjects.getInstance(context);
        // Before any download, the class serializes to an empty array and has no hash.
        assertEquals("[]", liveObjects.toJSONForClass(KJMenu.class));
        assertNull(liveObjects.getLocalSHA1ForClass(KJMenu.class));

        // Serves the menu file exactly as it stands in the data copy.
        String served = new String(Files.readAllBytes(new File(data, "Menu.json").toPath()), "UTF-8");
        assertTrue(keep(KJMenu.class, served));
        // The app keeps the exact text it was served.
        assertEquals(served, liveObjects.toJSONForClass(KJMenu.class));
        // Computes the lowercase hex SHA-1, two digits per byte, of the served text's UTF-8 bytes,
        // which must match the hash the app stored.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(served.getBytes("UTF-8"))) {
            hash.append(String.format("%02x", b));
        }
        assertEquals(hash.toString(), liveObjects.getLocalSHA1ForClass(KJMenu.class));
        // The served menu gives four valid left-menu entries and four valid bottom entries.
        assertEquals(4, KJMenu.allValidLeft(context).size());
        assertEquals(4, KJMenu.allValidBottom(context).size());

        // An object where an array is expected fails the download and leaves the text kept earlier
        // untouched.
        assertFalse(keep(KJMenu.class, "{\"erreur\": true}"));
        assertEquals(served, liveObjects.toJSONForClass(KJMenu.class));
    }
}
