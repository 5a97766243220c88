/*
 * Fetches a GCM registration token on the IntentService worker thread, stores it in the default
 * shared preferences, sets the sent flag and subscribes the token to each topic in TOPICS.
 * GCM_TOKEN_REFRESHED is cleared at the start, set true only after a non-empty token arrives, and
 * reset to false if any step throws.
 */
package za.co.fenralor;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    static final private String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
        Log.i(TAG, "GCM Registration Service Created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "GCM Registration Process started");
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locks on the TAG string constant, so runs of this method in the same process take
            // turns through the fetch and the writes.
            synchronized (TAG){
                sharedPreferences.edit().putBoolean(FenraLorApplication.GCM_TOKEN_REFRESHED, false).apply();
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network. The IOException it throws on failure is caught
                // below.
                final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // A null or empty token stores nothing and leaves the refreshed flag false.
                if(token != null && !token.isEmpty()) {
                    sharedPreferences.edit().putBoolean(FenraLorApplication.GCM_TOKEN_REFRESHED, true).apply();
                    sharedPreferences.edit().putString(FenraLorApplication.GCM_TOKEN, token).apply();
                    Log.i(TAG, "GCM Registration Token received");
                    sendRegistrationToServer(token, sharedPreferences);
                    subscribeTopics(token);
                }
            }
        } catch (Exception e) {
            // If subscribing throws after the token was stored, the refreshed flag ends up false
            // while the stored token and the sent flag remain.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(FenraLorApplication.GCM_TOKEN_REFRESHED, false).apply();
        }
    }

    private void sendRegistrationToServer(final String token, final SharedPreferences sharedPreferences) {
        // No request is made; only the flag is stored
        sharedPreferences.edit().putBoolean(FenraLorApplication.SUCCESSFUL_GCM_TOKEN_SENT_TO_SERVER, true).apply();
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // With TOPICS holding only "global", this makes one subscription, to "/topics/global".
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
