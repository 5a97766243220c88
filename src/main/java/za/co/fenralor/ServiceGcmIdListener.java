package za.co.fenralor;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * This class extends InstanceIDListenerService which is called when the GCM token is refreshed.
 * In this case another call for a Registration Id is needed.
 */
public class ServiceGcmIdListener extends InstanceIDListenerService {

    public ServiceGcmIdListener() {

    }
    /**
     * Called if InstanceID token is updated; restarts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        Intent registerIntent = new Intent(this, RegistrationIntentService.class);
        startService(registerIntent);
    }


}
