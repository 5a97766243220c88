/*
 * Turns each incoming GCM message into a system notification. onMessageReceived reads the "title"
 * and "body" strings from the data bundle, and sendNotification posts them with a tap action that
 * opens FenraLor. Every notification uses id 0, so a new message replaces the one shown before
 * instead of stacking.
 */
package za.co.fenralor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * This class is responsible for listening for any notifications from Google Cloud Messages
 */
public class ServiceGcmListener extends GcmListenerService {
    private static final String TAG = "ServiceGcmListener";
    public ServiceGcmListener() {
        Log.d(TAG, "listener started");
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing key yields null, which is passed on as the notification text or title.
        String message = data.getString("body");
        String title = data.getString("title");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        sendNotification(title, message);
    }

    private void sendNotification(String title, String message) {
        Log.i(TAG, "sendNotification called");
        Intent intent = new Intent(this, FenraLor.class);
        // CLEAR_TOP makes a tap reuse an existing FenraLor in the task and clear the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and request code 0 is the same
        // for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_home_active)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 replaces any earlier notification from this service.
        notificationManager.notify(0, builder.build());
    }
}
