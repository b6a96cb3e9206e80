/*
 * Tests the messages list and the push service. One test follows messages from signed out to
 * signed in: list contents and the greeting, the badge count on the main screen, reading a
 * message, deleting one in edit mode, and the deletion holding after a reload. The other test
 * calls PushMessageListenerService directly. It checks that a new token reaches the back end's
 * device record and that data without a message text produces no notification.
 */
package fr.velrolin.kingjouet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.firebase.PushMessageListenerService;
import fr.velrolin.kingjouet.models.KJPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends AppTest {

    /**
     * Builds the row for a position straight from the adapter, so rows can be read without laying
     * out the list.
     */
    private static String messageText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.list_item_push_message_text_view)).getText().toString();
    }

    @Test
    public void messagesCountOnTheBadgeGreetByNameMarkReadOpenLinksAndStayDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Signed out, two messages are served. The greeting's name placeholders drop out of the
        // first one's text.
        ListView signedOut = Robolectric.buildActivity(PushMessagesActivity.class).setup().get().findViewById(R.id.activity_push_messages_list_view);
        waitFor(() -> signedOut.getAdapter().getCount() == 2);
        assertEquals("Bonjour !", messageText(signedOut, 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = main.findViewById(R.id.activity_main_header_right_menu_badge_text_view);
        // The badge shows 2 at once, without waiting, because the messages were already downloaded
        // by the list screen above.
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        signIn();
        // Signing in makes a third message available; the badge updates once that download comes
        // back.
        waitFor(() -> "3".equals(badge.getText().toString()));

        ActivityController<PushMessagesActivity> controller = Robolectric.buildActivity(PushMessagesActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_push_messages_list_view);
        assertEquals("Bonjour Marie Durand !", messageText(list, 0));
        // Drains earlier starts so that the next Intent read is the one opened by the item click.
        forgetStartedActivities();
        // Clicking the first message opens its link and marks it read, which takes the unread
        // count from 3 to 2.
        shadowOf(list).performItemClick(0);
        assertEquals("https://www.toy-shop.example/nouveautes", nextStartedActivity().getDataString());
        assertEquals(2, KJPushMessage.getUnreadCountInContext(app));

        // The edit menu item makes each row's delete button visible.
        shadowOf(controller.get()).clickMenuItem(R.id.push_messages_menu_modify);
        View delete = list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_push_message_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The reload must not bring the deleted message back. Settling and then counting again
        // guards against a late answer that would restore it.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 2);
        settle();
        assertEquals(2, list.getAdapter().getCount());
        // The row at position 1 is now the message that came third before the deletion.
        assertTrue(messageText(list, 1).startsWith("Merci Marie"));
    }

    @Test
    public void pushServiceRegistersANewTokenAndNotifiesMessagesThatHaveText() throws Exception {
        // setupService creates the service, so its callbacks can be invoked directly without any
        // messaging connection.
        PushMessageListenerService service = Robolectric.setupService(PushMessageListenerService.class);
        service.onNewToken("jeton-1");
        String device = KJConstants.getInstance(service).getDeviceId();
        // Registration is asynchronous; the wait needs both the device record and the new token
        // stored in it.
        waitFor(() -> backEnd.devices.containsKey(device) && "jeton-1".equals(backEnd.devices.get(device).get("token")));

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Data carrying only a title has no message text, so no notification is posted.
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("titre", "Sans texte").build());
        assertEquals(0, shadowOf(notifications).size());
        // Data with a message text gives exactly one notification, whose content text is that
        // message.
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("message", "Nouveautés en magasin").build());
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nouveautés en magasin", shadowOf(notification).getContentText());
    }
}
