/*
 * Turns incoming Firebase Cloud Messaging notifications into local system notifications while the
 * app is in the foreground. onMessageReceived pulls the title and body from the message's
 * notification payload, and sendNotification posts them with a tap action that opens MainActivity.
 */
package pelnenix.cpr_training_self.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pelnenix.cpr_training_self.R;
import pelnenix.cpr_training_self.activity.MainActivity;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = "CPR Train Session";
        String body = null;
        // getNotification() returns null for data-only messages. The exception is swallowed, so
        // body stays null and the message is dropped by the check below.
        try {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        } catch (Exception e) { }

        // A message missing either field is ignored rather than posted half-empty.
        if(title == null || body == null) { return; }

        sendNotification(title, body);
    }
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void sendNotification(String title, String bodyMsg){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities stacked above an existing MainActivity instead of starting
        // another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the pending intent fire only once, which matches the notification
        // being auto-cancelled on tap.
        PendingIntent pending = PendingIntent.getActivity(this, 5328, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_not_icon)
                .setContentTitle(title)
                .setContentText(bodyMsg)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pending);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message posts under the same fixed id, so a new message replaces the previous
        // notification instead of adding another.
        manager.notify(2482 /*Id of notification */, builder.build());
    }
}
