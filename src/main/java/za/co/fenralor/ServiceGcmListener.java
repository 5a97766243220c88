package za.co.fenralor;

import android.os.Bundle;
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
        String message = data.getString("body");
        String title = data.getString("title");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        sendNotification(title, message);
    }

    private void sendNotification(String title, String message) {
        Log.i(TAG, "sendNotification called");
    }
}
