/*
 * Hosts a transit web app inside a WebView, with a row of image buttons and a navigation drawer
 * for switching pages. Each button handler loads a fixed URL, sets the action bar title, pushes
 * that title onto titleHistory and highlights only its own button. onBackPressed steps the WebView
 * back and pops titleHistory to restore the title and the highlight. shouldOverrideUrlLoading
 * sends links without the package name to an external viewer and pushes "None" placeholders for
 * the others, while ignoreHistory skips one push. onCreate also offers to enable GPS and, if Play
 * services are available, starts RegistrationIntentService.
 */
package za.co.fenralor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class FenraLor extends ActionBarActivity implements OnItemClickListener {
    /**
     * Pages for the buttons and drawer items. A link followed from inside a page stays in the
     * WebView only if its URL contains the package name, and of these constants only the profile
     * URL does.
     */
    private final String URL_GO_NO_GO = "http://xdk.transit-web.example/?updates+commuter";
    private final String URL_EMAIL_MY_BOSS = "http://xdk.transit-web.example/?boss_handler+create";
    private final String URL_HOME = "http://xdk.transit-web.example/?transit+index";
    private final String URL_COMPETITION = "http://xdk.transit-web.example/?competition_handler+win";
    private final String URL_PROFILE = "http://xdk.transit-web.example/?za.co.fenralor+profile";
    private final String URL_FARES = "http://xdk.transit-web.example/?transit+agency+ZA_06";
    private final String URL_GET_FENRALOR = "http://www.transit-home.example/";
    /**
     * These titles also serve as history entries, and onBackPressed compares the restored title
     * against them to choose which button to highlight.
     */
    private final String TITLE_GO_NO_GO = "Go No Go";
    private final String TITLE_EMAIL_MY_BOSS = "Email My Boss";
    private final String TITLE_HOME = "Home";
    private final String TITLE_COMPETITION = "Competition";
    private final String TITLE_PROFILE = "Profile";
    /**
     * Stack of action bar titles with one entry per navigation. "None" stands for a page reached
     * through an in-page link, which has no title of its own. onCreate seeds it with Home, and
     * back never removes index 0.
     */
    private ArrayList<String> titleHistory = new ArrayList<String>();
    private DrawerLayout drawLayNavDrawer;
    private ListView lvNavDrawer;
    private ActionBarDrawerToggle drawTogNavDrawer;
    private WebView wvMainContent, wvLoading;
    /**
     * Kept in step by the drawer toggle callbacks so that the back key closes an open drawer
     * before it navigates.
     */
    private boolean isDrawerOpen = false;
    /**
     * When true, the next in-app link that is intercepted adds no history entry, and the flag
     * resets.
     */
    private boolean ignoreHistory = false;
    private LocationManager locationManager;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver regBroadcastReceiver;
    /**
     * Held as a field so that onDestroy can recycle it.
     */
    private TypedArray navDrawerIcons;
    private static final String TAG = "FenraLorActivity";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logs each extra of the launching intent together with its value and class name.
		if(this.getIntent().getExtras() != null){
			Bundle bundle = this.getIntent().getExtras();
			for(String key : bundle.keySet()) {
				Object value = bundle.get(key);
				Log.d(TAG, String.format("%s %s (%s)", key, value, value == null ? null : value.getClass().getName()));
			}
		}
		else
			Log.d(TAG, "Intent is null");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_metro);
		locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		//Check if GPS is enabled
	    if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	        // The dialog does not block, so onCreate carries on setting up whatever the user
	        // answers.
	        buildAlertMessageNoGps();
	    }
		//Initialise Load Gif and set source
		wvLoading = (WebView) findViewById(R.id.wvLoading);
		// This loading animation is shown when a page starts and hidden when it finishes, through
		// the WebViewClient below.
		wvLoading.loadUrl("file:///android_asset/loading.gif"); //add load gif (found in assets folder) to WebView 
		wvMainContent = (WebView) findViewById(R.id.wvMainContent);
		wvMainContent.getSettings().setAppCacheEnabled(true); //enable the WebView app cache
		wvMainContent.getSettings().setJavaScriptEnabled(true);
		
		//-----------------------------Initialise the needs for the map to check and allow location-----------------------------
		wvMainContent.getSettings().setGeolocationDatabasePath( getFilesDir().getPath() );
		wvMainContent.setWebChromeClient(new WebChromeClient() {
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		        // Grants every requesting origin location access, and the final true keeps that
		        // grant, so pages are not asked again.
		        callback.invoke(origin, true, true);
		    }
		});
		wvMainContent.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				wvLoading.setVisibility(View.VISIBLE); //set loading gif visible
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the URL itself. Returning true means the
				// app has handled it.
				boolean results = false;
				
				// Any URL lacking the package name is opened through ACTION_VIEW instead, so the
				// WebView never loads it.
				if(!url.contains("za.co.fenralor")) {
					results = true;
					Intent openInNewBrowser = new Intent(Intent.ACTION_VIEW);
					openInNewBrowser.setData(Uri.parse(url));
					startActivity(openInNewBrowser);
					Log.e("Redirect to:", url);
				} else {
					// An in-app link normally pushes "None". If ignoreHistory is set, the flag is
					// used up instead and nothing is pushed.
					if(ignoreHistory)
						ignoreHistory = false;
					else
						titleHistory.add("None");
				}
				
				return results; //return false to allow redirect, otherwise redirect stops
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				wvLoading.setVisibility(View.GONE); //set loading gif not visible
			}
			
		});
		wvMainContent.loadUrl(URL_HOME);
		
		// Seeds the history with Home, which back never pops, so the stack always has an entry to
		// fall back on.
		titleHistory.add(TITLE_HOME);
		
		drawLayNavDrawer = (DrawerLayout) findViewById(R.id.drawLayNavDrawer);
		lvNavDrawer = (ListView) findViewById(R.id.lvNavDrawer);
		
		// Connects the drawer to the action bar home icon. The overrides record whether the drawer
		// is open for onBackPressed.
		drawTogNavDrawer = new ActionBarDrawerToggle(this, drawLayNavDrawer, R.string.accessibility_open_nav_drawer, R.string.accessibility_close_nav_drawer) {
			/** Called when drawer is open */
			@Override
			public void onDrawerOpened(View view) {
				isDrawerOpen = true;
				super.onDrawerOpened(view);
			}
			
			/**Called when drawer is closed */
			@Override
			public void onDrawerClosed(View view) {
				isDrawerOpen = false;
				super.onDrawerClosed(view);
			}
		};
		// Without registering the toggle as the listener, the open and close callbacks and the
		// icon animation would never run.
		drawLayNavDrawer.setDrawerListener(drawTogNavDrawer);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(TITLE_HOME);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.background));
		
		String[] navDrawerEntries = getResources().getStringArray(R.array.nav_entries);
		// The string and icon arrays are paired by index in the adapter, so they need matching
		// order.
		navDrawerIcons = getResources().obtainTypedArray(R.array.nav_icons);
		
		lvNavDrawer.setAdapter(new CustomNavDrawerAdapter(this, R.layout.custom_nav_drawer_item, navDrawerEntries, navDrawerIcons));
		lvNavDrawer.setOnItemClickListener(this);
		// Highlights only Home at start, to match the first page loaded.
		setAllButtonsInactive();
		((ImageButton)findViewById(R.id.ibtnHome)).setImageResource(R.drawable.ic_home_active);
		// Registration starts only when Play services report success. Otherwise checkPlayServices
		// shows an error dialog or finishes the activity.
		if(checkPlayServices())
			startService(new Intent(this, RegistrationIntentService.class));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawTogNavDrawer.syncState();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycled when the activity is destroyed, once the drawer adapter no longer draws icons.
		navDrawerIcons.recycle();
	}
	
	@Override
	public void onBackPressed() {
		// Order of handling: close the drawer if it is open, otherwise go back in the WebView,
		// otherwise let the default action leave the activity.
		if(isDrawerOpen)
			drawLayNavDrawer.closeDrawers();
		else if(wvMainContent.canGoBack()) {
			wvMainContent.goBack();
			Log.d("History", "History = " + titleHistory.toString());
			// Trace: with history [Home, Go No Go], index 1 is a real title, so it is popped, the
			// title becomes Home and Home is highlighted. With history [Home, None], "None" is
			// popped and the title stays unchanged.
			int lastPageInHistoryIndex = titleHistory.size() - 1;
			if(lastPageInHistoryIndex > 0 && !titleHistory.get(lastPageInHistoryIndex).equalsIgnoreCase("none")) {
				titleHistory.remove(lastPageInHistoryIndex);
				getSupportActionBar().setTitle(titleHistory.get(titleHistory.size() - 1));
				// equalsIgnoreCase makes the lowercase conversion of the constant irrelevant, so
				// any casing of the title matches.
				if(getSupportActionBar().getTitle().toString().equalsIgnoreCase(TITLE_HOME.toLowerCase())) {
					setAllButtonsInactive();
					((ImageButton) findViewById(R.id.ibtnHome)).setImageResource(R.drawable.ic_home_active);
				} else if(getSupportActionBar().getTitle().toString().equalsIgnoreCase(TITLE_GO_NO_GO.toLowerCase())) {
					setAllButtonsInactive();
					((ImageButton) findViewById(R.id.ibtnGoNoGo)).setImageResource(R.drawable.ic_go_no_go_active);
				} else if(getSupportActionBar().getTitle().toString().equalsIgnoreCase(TITLE_EMAIL_MY_BOSS.toLowerCase())) {
					setAllButtonsInactive();
					((ImageButton) findViewById(R.id.ibtnEmailMyBoss)).setImageResource(R.drawable.ic_email_my_boss_active);
				} else if(getSupportActionBar().getTitle().toString().equalsIgnoreCase(TITLE_COMPETITION.toLowerCase())) {
					setAllButtonsInactive();
					((ImageButton) findViewById(R.id.ibtnCompetition)).setImageResource(R.drawable.ic_competition_active);
				} else if(getSupportActionBar().getTitle().toString().equalsIgnoreCase(TITLE_PROFILE.toLowerCase())) {
					setAllButtonsInactive();
					// Mirrors onClickProfile, so the next intercepted in-app URL adds no history
					// entry.
					ignoreHistory = true;
					((ImageButton) findViewById(R.id.ibtnProfile)).setImageResource(R.drawable.ic_profile_active);
				}
			} else if(lastPageInHistoryIndex > 0) {
				// The check for index greater than 0 keeps the Home seed from ever being popped.
				titleHistory.remove(lastPageInHistoryIndex);
			}
		} else
			super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle nav drawer toggle in order for the icon to rotate when pressed
		if(drawTogNavDrawer.onOptionsItemSelected(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the configuration change to the toggle so its icon matches the new configuration.
		drawTogNavDrawer.onConfigurationChanged(newConfig);
	}
	
	//Prompt user to enable GPS 
	private void buildAlertMessageNoGps() {
	    // The dialog cannot be cancelled, so the user has to choose. Yes opens the system location
	    // settings and No only dismisses the dialog.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * The button handlers cast the view they receive to ImageButton to set its active icon, so
	 * each must be called with its own button.
	 */
	public void onClickGoNoGo(View view) {
		wvMainContent.loadUrl(URL_GO_NO_GO);
		getSupportActionBar().setTitle(TITLE_GO_NO_GO);
		titleHistory.add(TITLE_GO_NO_GO);
		setAllButtonsInactive();
		((ImageButton) view).setImageResource(R.drawable.ic_go_no_go_active);
	}
	
	public void onClickEmailMyBoss(View view) {
		wvMainContent.loadUrl(URL_EMAIL_MY_BOSS);
		getSupportActionBar().setTitle(TITLE_EMAIL_MY_BOSS);
		titleHistory.add(TITLE_EMAIL_MY_BOSS);
		setAllButtonsInactive();
		((ImageButton) view).setImageResource(R.drawable.ic_email_my_boss_active);
	}
	
	public void onClickHome(View view) {
		wvMainContent.loadUrl(URL_HOME);
		getSupportActionBar().setTitle(TITLE_HOME);
		titleHistory.add(TITLE_HOME);
		setAllButtonsInactive();
		((ImageButton) view).setImageResource(R.drawable.ic_home_active);
	}
	
	public void onClickCompetition(View view) {
		wvMainContent.loadUrl(URL_COMPETITION);
		getSupportActionBar().setTitle(TITLE_COMPETITION);
		titleHistory.add(TITLE_COMPETITION);
		setAllButtonsInactive();
		((ImageButton) view).setImageResource(R.drawable.ic_competition_active);
	}
	
	public void onClickProfile(View view) {
		wvMainContent.loadUrl(URL_PROFILE);
		getSupportActionBar().setTitle(TITLE_PROFILE);
		titleHistory.add(TITLE_PROFILE);
		setAllButtonsInactive();
		// Set after the load call so that the next in-app URL the WebView intercepts is not
		// counted in the history.
		ignoreHistory = true;
		((ImageButton) view).setImageResource(R.drawable.ic_profile_active);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Takes the label from the row's TextView, not from the position. Every item pushes its
		// label and sets the title, but only the two labels matched below load a page.
		TextView txtvItemDesc = (TextView) view.findViewById(R.id.txtvItemDesc);
		String itemDesc = txtvItemDesc.getText().toString();
		
		getSupportActionBar().setTitle(itemDesc);
		titleHistory.add(itemDesc);
		// Labels are compared without regard to case.
		if(itemDesc.equalsIgnoreCase("fares")) {
			wvMainContent.loadUrl(URL_FARES);
			setAllButtonsInactive();
		} else if(itemDesc.equalsIgnoreCase("get za.co.fenralor")) {
			wvMainContent.loadUrl(URL_GET_FENRALOR);
			setAllButtonsInactive();
		}
		
		// The drawer closes after any item, including those that load no page.
		drawLayNavDrawer.closeDrawers();
	}
	
	/**
	 * Resets all five buttons to their inactive icons. Callers then set the single active one.
	 */
	private void setAllButtonsInactive(){
		((ImageButton) findViewById(R.id.ibtnGoNoGo)).setImageResource(R.drawable.ic_go_no_go_inactive);
		((ImageButton) findViewById(R.id.ibtnEmailMyBoss)).setImageResource(R.drawable.ic_email_my_boss_inactive);
		((ImageButton) findViewById(R.id.ibtnHome)).setImageResource(R.drawable.ic_home_inactive);
		((ImageButton) findViewById(R.id.ibtnCompetition)).setImageResource(R.drawable.ic_competition_inactive);
		((ImageButton) findViewById(R.id.ibtnProfile)).setImageResource(R.drawable.ic_profile_inactive);
	}	
	
	//----------------------------BEGIN GCM RELATED METHODS----------------------------
	private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the resolution dialog and
        // returns false. Any other error logs a message and finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
	//----------------------------END GCM RELATED METHODS----------------------------
}
