/*
 * Turns Firebase Cloud Messaging callbacks into local effects. A new registration token is stored
 * in a static field on KJCustomer, and then the customer singleton is asked to register the
 * device. A message whose data payload has a "message" entry is posted as a notification that
 * opens MainActivity. From API 26 the notification channel is created before each post, and the
 * builder uses the same channel id. The NotificationManager is fetched once and then cached in a
 * field shared by channel creation and posting.
 */
package fr.velrolin.kingjouet.firebase;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.velrolin.kingjouet.MainActivity;
import fr.velrolin.kingjouet.R;
import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.models.KJCustomer;

public class PushMessageListenerService extends FirebaseMessagingService {
    /**
     * Key looked up in the data payload. Its value becomes the notification text, and a message
     * without this key shows nothing.
     */
    private static final String DATA_MESSAGE = "message";

    /**
     * Null until getManager first runs, then reused for every channel creation and notify call.
     */
    private NotificationManager manager;

    @Override
    public void onNewToken(String messagingToken) {
        super.onNewToken(messagingToken);

        Log.d("SMATH", String.format("REGISTRATION TOKEN ON NEW TOKEN %s", messagingToken));
        // The token goes into the static field before registerDevice is called on the singleton,
        // so it is already set when registration starts.
        KJCustomer.messagingToken = messagingToken;
        KJCustomer.getInstance(this).registerDevice();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs for every incoming message, even ones without the text key. Registering a channel
        // whose id already exists does not create a second channel.
        createNotificationChannel();

        // Check if message contains a data payload.
        if (remoteMessage.getData().containsKey(DATA_MESSAGE)) {
            // Only the string under DATA_MESSAGE is used. Other data entries are ignored.
            sendNotification(remoteMessage.getData().get(DATA_MESSAGE));
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 together with FLAG_CANCEL_CURRENT means each new notification cancels the
        // earlier PendingIntent for this intent and replaces it, so only the newest one can open
        // the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the one registered in createNotificationChannel, or API 26+
        // will not display the notification. BigTextStyle shows the full body when expanded, while
        // setContentText gives the collapsed single line.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, KJConstants.notificationChannel)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Color notification icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The accent colour is applied from Lollipop onward, which is the same threshold
            // getNotificationIcon uses to pick the silhouette icon.
            int color = ContextCompat.getColor(getBaseContext(), R.color.colorPrimary);
            notificationBuilder.setColor(color);
        }

        // Send notification
        getManager().notify(0, notificationBuilder.build());
    }

    /**
     * Below API 26 NotificationChannel does not exist, so the method returns at once. The
     * annotation only tells lint that the rest runs on O and later.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelId  = KJConstants.notificationChannel;
        // The user-visible channel name and its description are both this string.
        String channelName = "Default";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(channelName);

        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Lazy lookup. The first call resolves the system service and later calls return the cached
     * instance.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return manager;
    }

    /**
     * From Lollipop onward the silhouette mipmap is used as the small icon, and on older versions
     * the launcher icon is used.
     */
    private int getNotificationIcon() {
        boolean useSilhouetteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        return useSilhouetteIcon ? R.mipmap.icon_silhouette : R.mipmap.ic_launcher;
    }
}
