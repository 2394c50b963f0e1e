/*
 * Turns every incoming push message into a system notification whose text is the message body. It
 * checks the data keys discount, playstore and website in that order, and copies the first one
 * found as an extra into an Intent that opens ActivityMain when the notification is tapped. When
 * none of these keys is present, the notification has no tap action. The fixed notification id
 * makes each new message replace the previous notification.
 */
package com.priribex.internetradio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Intent intent = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String,String> data = remoteMessage.getData();

        // A data-only message has no notification part, and so no text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName())
                .setSmallIcon(R.drawable.radio_white)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION)
                .setContentText(notification == null ? null : notification.getBody());

        // Only one key wins: a message carrying both discount and website opens with just the
        // discount extra.
        if(data.containsKey("discount")) {
            intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("discount", data.get("discount"));
        }
        else if(data.containsKey("playstore")) {
            intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("playstore", data.get("playstore"));
        }
        else if(data.containsKey("website")) {
            intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("website", data.get("website"));
        }

        // Every Intent has the same component and action, so the fixed request code with
        // FLAG_UPDATE_CURRENT makes a later message's extras replace those of any earlier pending
        // intent.
        if(intent!=null){
            // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get the intent without
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1000000, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1000000, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE));
            }
        }

        ((NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).notify(3831,builder.build());
    }
}
