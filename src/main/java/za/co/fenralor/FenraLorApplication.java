/*
 * Keys for the default shared preferences in which the registration service stores its token and
 * flags.
 */
package za.co.fenralor;

import android.app.Application;

public class FenraLorApplication extends Application {
    public static final String OAUTH_SERVER_TOKEN = "oauthServerToken";
    public static final String GCM_TOKEN = "gcmToken";
    public static final String SUCCESSFUL_GCM_TOKEN_SENT_TO_SERVER = "gcmTokenSentToServer";
    public static final String GCM_TOKEN_REFRESHED = "refreshedGcmToken";
}
