/*
 * Drives the FenraLor activity under Robolectric and checks what the user would see: the action
 * bar title, which bottom button shows its active image, the URL last loaded into the main web
 * view, the GPS prompt and the intents the activity starts. Each test starts from launch, which
 * sets the GPS provider state before the activity is built, and then acts through clicks, menu
 * items, back presses or direct calls to the web view's clients. BUTTONS, ACTIVE, TITLES and PAGES
 * are parallel arrays with one index per section, so the helpers and tests walk them together.
 * Tests push history entries by hand with pushEntryToHistory so that back presses have pages to
 * return to.
 */
package za.co.fenralor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FenraLorTest {
    /**
     * Base URL of the site; each section's page is this plus its PAGES entry, e.g. index 2 gives
     * SITE + "transit+index" for Home.
     */
    static final String SITE = "http://xdk.transit-web.example/?";
    /**
     * Index i of BUTTONS, ACTIVE, TITLES and PAGES describes the same section, so the four arrays
     * must keep the same length and order, or assertSection and sectionButtonsLoadTheirPage
     * compare the wrong pairs.
     */
    static final int[] BUTTONS = {R.id.ibtnGoNoGo, R.id.ibtnEmailMyBoss, R.id.ibtnHome, R.id.ibtnCompetition, R.id.ibtnProfile};
    static final int[] ACTIVE = {R.drawable.ic_go_no_go_active, R.drawable.ic_email_my_boss_active, R.drawable.ic_home_active,
            R.drawable.ic_competition_active, R.drawable.ic_profile_active};
    static final String[] TITLES = {"Go No Go", "Email My Boss", "Home", "Competition", "Profile"};
    static final String[] PAGES = {"updates+commuter", "boss_handler+create", "transit+index", "competition_handler+win", "za.co.fenralor+profile"};

    /**
     * The GPS provider state is set before the activity is built because the test expects the GPS
     * prompt to be decided during setup; setup() takes the activity through its lifecycle to a
     * resumed, visible state, and the intent mirrors a start from the launcher.
     */
    static FenraLor launch(boolean gpsOn) {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("from", "launcher");
        return Robolectric.buildActivity(FenraLor.class, intent).setup().get();
    }

    /**
     * Shadow of the main content web view, which gives the last loaded URL, the history and the
     * clients the activity installed.
     */
    static ShadowWebView page(FenraLor activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wvMainContent));
    }

    /**
     * Looks through every dialog shown so far for one still showing whose message contains "GPS",
     * and returns null when there is none so tests can assert the prompt was not raised; each
     * showing dialog is cast to AlertDialog.
     */
    static AlertDialog gpsDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage().toString().contains("GPS"))
                return (AlertDialog) dialog;
        return null;
    }

    /** Checks the title, and that only the button of that title shows its active image. */
    static void assertSection(FenraLor activity, String title) {
        assertEquals(title, activity.getSupportActionBar().getTitle());
        for (int i = 0; i < BUTTONS.length; i++) {
            ImageButton button = activity.findViewById(BUTTONS[i]);
            // The message names the section, so a failure says which button was wrong; e.g. for
            // "Home" only index 2 must have been created from ic_home_active, and every other
            // button must not show its active drawable.
            assertEquals(TITLES[i], TITLES[i].equals(title), shadowOf(button.getDrawable()).getCreatedFromResId() == ACTIVE[i]);
        }
    }

    /** Lets the drawer's slide run to its end; answers whether the drawer is open. */
    static boolean drawerOpen(FenraLor activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawLayNavDrawer);
        // Sixty frames of 16 ms give about one second of main-looper time; computeScroll advances
        // the drawer's slide on each frame, so isDrawerOpen reports where the slide ends rather
        // than where it began.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(activity.findViewById(R.id.lvNavDrawer));
    }

    @Test
    public void launchShowsHome() {
        FenraLor activity = launch(true);
        assertSection(activity, "Home");
        // Launch loads the Home page, and the loading web view shows the animated image bundled in
        // assets.
        assertEquals(SITE + "transit+index", page(activity).getLastLoadedUrl());
        assertEquals("file:///android_asset/loading.gif", shadowOf((WebView) activity.findViewById(R.id.wvLoading)).getLastLoadedUrl());
        // GPS is on, so no GPS prompt is expected.
        assertNull(gpsDialog());
    }

    @Test
    public void launchWithoutPlayServicesShowsGooglesDialogAndDoesNotRegister() {
        FenraLor activity = launch(true);
        // The latest dialog must mention Google Play services, and with no service started the
        // activity is expected to have skipped registration.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Google Play services"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void gpsOffAsksAndYesOpensLocationSettings() {
        FenraLor activity = launch(false);
        gpsDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() lets the main-looper work queued by the click run before the started intent is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sectionButtonsLoadTheirPage() {
        FenraLor activity = launch(true);
        // Clicks each button in array order and checks both the loaded URL and that the title and
        // active image moved with it, e.g. index 0 loads SITE + "updates+commuter" under "Go No
        // Go".
        for (int i = 0; i < BUTTONS.length; i++) {
            activity.findViewById(BUTTONS[i]).performClick();
            assertEquals(SITE + PAGES[i], page(activity).getLastLoadedUrl());
            assertSection(activity, TITLES[i]);
        }
    }

    @Test
    public void drawerEntriesLoadTheirPage() {
        FenraLor activity = launch(true);
        ListView entries = activity.findViewById(R.id.lvNavDrawer);
        // Selecting the home menu item, the action bar's up button, is what opens the drawer.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(drawerOpen(activity));
        // The first drawer entry loads a page on SITE titled "Fares" and closes the drawer; the
        // second loads a page on another host, so drawer entries are not bound to SITE.
        shadowOf(entries).performItemClick(0);
        assertEquals(SITE + "transit+agency+ZA_06", page(activity).getLastLoadedUrl());
        assertSection(activity, "Fares");
        assertFalse(drawerOpen(activity));
        shadowOf(entries).performItemClick(1);
        assertEquals("http://www.transit-home.example/", page(activity).getLastLoadedUrl());
        assertSection(activity, "Get za.co.fenralor");
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenLeaves() {
        FenraLor activity = launch(true);
        // History is pushed by hand to match what each click loads, so going back has somewhere to
        // go.
        page(activity).pushEntryToHistory(SITE + "transit+index");
        activity.findViewById(R.id.ibtnCompetition).performClick();
        page(activity).pushEntryToHistory(SITE + "competition_handler+win");
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(drawerOpen(activity));
        // The first back press only closes the drawer and leaves the Competition page; the second
        // goes back in history and restores the Home title and button.
        activity.onBackPressed();
        assertFalse(drawerOpen(activity));
        assertSection(activity, "Competition");
        activity.onBackPressed();
        assertSection(activity, "Home");
        activity.findViewById(R.id.ibtnProfile).performClick();
        page(activity).pushEntryToHistory(SITE + "za.co.fenralor+profile");
        // A link within SITE stays in the web view (false), so the news page adds a history entry
        // without changing the section.
        assertFalse(page(activity).getWebViewClient().shouldOverrideUrlLoading(null, SITE + "za.co.fenralor+news"));
        page(activity).pushEntryToHistory(SITE + "za.co.fenralor+news");
        // Two backs leave news and then profile, landing on Home; with no history left, the next
        // back finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertSection(activity, "Home");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesInAndOutsideTheSite() {
        FenraLor activity = launch(true);
        WebView view = activity.findViewById(R.id.wvMainContent);
        WebViewClient client = page(activity).getWebViewClient();
        // A URL outside SITE is handed off: the client returns true and starts an ACTION_VIEW
        // intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://maps.example/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://maps.example/", browser.getDataString());

        page(activity).pushEntryToHistory(SITE + "transit+index");
        activity.findViewById(R.id.ibtnGoNoGo).performClick();
        page(activity).pushEntryToHistory(SITE + "updates+commuter");
        assertFalse(client.shouldOverrideUrlLoading(view, SITE + "za.co.fenralor+news"));
        page(activity).pushEntryToHistory(SITE + "za.co.fenralor+news");
        // A link on SITE starts nothing, and going back from it returns to the section that was
        // current before, here Go No Go.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertSection(activity, "Go No Go");
        activity.onBackPressed();
        assertSection(activity, "Home");

        View loading = activity.findViewById(R.id.wvLoading);
        // The loading view hides when a page finishes and shows again when the next one starts;
        // calling them in this order checks both changes.
        client.onPageFinished(view, SITE);
        assertEquals(View.GONE, loading.getVisibility());
        client.onPageStarted(view, SITE, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        boolean[] granted = new boolean[1];
        // The callback records the answer, and granted becomes true only if the client both allows
        // and retains the location permission for SITE.
        page(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> granted[0] = allow && retain);
        assertTrue(granted[0]);
    }
}
