/*
 * Stand-in for Google Play services' GcmPubSub (play-services-gcm is not served): with no push server
 * to reach, a subscription checks the token and the topic's form.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty())
            throw new IllegalArgumentException("Invalid appInstanceToken: " + registrationToken);
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
    }
}
