/*
 * Checks push registration and pushed messages without a device: RegistrationIntentService is run
 * directly and its results are read from the default shared preferences, while deliver routes
 * intents through the manifest to the listener services as the host would. The token and flag keys
 * come from FenraLorApplication, so the tests and the app read the same entries.
 */
package za.co.fenralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences are where the registration service is expected to keep the token and
     * its two flags.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /** Sends the intent as the host does: to the service that the manifest names for it. */
    private void deliver(Intent intent, Class<? extends android.app.Service> service) {
        // Setting the package limits resolution to this app's manifest; the assertion fails before
        // any service starts if the manifest routes the action to a different class.
        intent.setPackage(app.getPackageName());
        assertEquals(service.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // create followed by startCommand with flags 0 and start id 1 runs onStartCommand as a
        // single delivery.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationStoresTheTokenAndFlags() throws Exception {
        // onHandleIntent is called directly with null, so registration must not depend on intent
        // extras.
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(null);
        // Asking again with the same sender id and scope is expected to give the same token, which
        // is the value that must have been stored.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, preferences.getString(FenraLorApplication.GCM_TOKEN, null));
        assertTrue(preferences.getBoolean(FenraLorApplication.GCM_TOKEN_REFRESHED, false));
        assertTrue(preferences.getBoolean(FenraLorApplication.SUCCESSFUL_GCM_TOKEN_SENT_TO_SERVER, false));
    }

    @Test
    public void registrationWithoutNetworkStoresNoToken() {
        // With no active network the token cannot be fetched, so no token is stored; reading the
        // flag with a default of true means the service must write false explicitly, not merely
        // leave it unset.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(null);
        assertNull(preferences.getString(FenraLorApplication.GCM_TOKEN, null));
        assertFalse(preferences.getBoolean(FenraLorApplication.GCM_TOKEN_REFRESHED, true));
    }

    @Test
    public void tokenRefreshRestartsRegistration() {
        // A token refresh must start RegistrationIntentService again.
        deliver(new Intent("com.google.android.gms.iid.InstanceID"), ServiceGcmIdListener.class);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushedMessageShowsANotificationThatOpensFenraLor() {
        // "from" carries the sender; title and body are expected to become the notification's
        // title and text, and its content intent must open FenraLor.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "734021589316")
                .putExtra("title", "Delays").putExtra("body", "Line 3 runs late"), ServiceGcmListener.class);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Delays", shadowOf(notification).getContentTitle());
        assertEquals("Line 3 runs late", shadowOf(notification).getContentText());
        assertEquals(FenraLor.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
