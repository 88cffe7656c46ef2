/*
 * Hosts the main screen: map, list, favourites, preferences and help fragments share one layout
 * and are switched by the action bar's drop-down, which hides the current fragment and shows the
 * chosen one. If Google Play services is missing, onCreate shows an error layout and builds no
 * location client, so most fields stay null and later callbacks guard against that. Otherwise
 * onStart connects a GoogleApiClient, and onConnected starts location updates and runs initUI
 * once, which may show first-run dialogs and centre the map. Every station search goes through
 * searchForStations. That can come from a location fix, the home button or a geocoded city name.
 * It resets the shared ResultEntity and runs a FetchStationTask, which downloads and parses
 * station XML in the background and then places markers and fills the list on the UI thread.
 */
package com.lorrovex.lpgfinder.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrovex.lpgfinder.app.LpgCngApp;
import com.lorrovex.lpgfinder.concurrent.GasStationHandler;
import com.lorrovex.lpgfinder.db.DatabaseHelper;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.entity.ResultEntity;
import com.lorrovex.lpgfinder.fragment.LpgFavFragment;
import com.lorrovex.lpgfinder.fragment.LpgHelpFragment;
import com.lorrovex.lpgfinder.fragment.LpgListFragment;
import com.lorrovex.lpgfinder.fragment.LpgMapFragment;
import com.lorrovex.lpgfinder.fragment.LpgPrefFragment;
import com.lorrovex.lpgfinder.util.MyRestoreObserver;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * One activity receives all the callbacks: drop-down navigation, client connection and failure,
 * fused location fixes, and search box submissions.
 */
public class LpgMap extends ActionBarActivity implements ActionBar.OnNavigationListener
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
        , LocationListener, SearchView.OnQueryTextListener {
    private LpgCngApp lpgCngApp;
    private LpgMapFragment lpgMapFragment;
    private LpgListFragment lpgListFragment;
    private LpgPrefFragment lpgPrefFragment;
    private LpgHelpFragment lpgHelpFragment;
    private LpgFavFragment lpgFavFragment;
    /**
     * The fragment visible now; onNavigationItemSelected hides it before showing the next, so it
     * must always point at one of the five fragments found in onCreate.
     */
    private Fragment currentFragment;
    /**
     * True only while drop-down position 0, the map, is selected; onBackPressed uses it to choose
     * between asking to exit and returning to the map.
     */
    private boolean mapDisplayed = true;
    private MySharedPreferenceSingleton sharedPref;
    private static final String TAG = LpgMap.class.getName();

    /**
     * Obtained lazily by getHelper and released in onDestroy; null means no helper is currently
     * held.
     */
    private DatabaseHelper databaseHelper = null;

    /**
     * Result of the latest search, shared with the fragments; searchForStations clears it, and
     * only onPostExecute on the UI thread adds stations to it.
     */
    private ResultEntity resultEntity = new ResultEntity();
    /** The search running now; a new search cancels it. */
    private FetchStationTask fetchStationTask;

    private SearchView searchView;
    /** Whether initUI has run for this screen. */
    private boolean uiInitialized;
    /**
     * Kept with searchView so the menu handler and onQueryTextSubmit can expand and collapse the
     * search box.
     */
    private MenuItem searchMenuItem;

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code passed both to the Play services error dialog and to the connection-failure
     * resolution activity.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before anything else, because the map and the location client both need Play
        // services; on failure nothing below the else branch runs.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            setContentView(R.layout.empty);
            TextView textView = (TextView) findViewById(R.id.empty_problem_tv);
            // The message is built as HTML with an anchor, and the LinkMovementMethod set next is
            // what makes that anchor react to taps.
            textView.setText(Html.fromHtml(getString(R.string.problem_loading_map) +
                    " <a href=\"market://search?q=pname:com.lorrovex.lpgfinder.activity.old\">app</a>"));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // This branch leaves mGoogleApiClient, sharedPref and all fragments null, which is why
            // onStart, onStop, onPause and onResume check them.
            showErrorDialog(result);
        } else {
            // The client reports to this activity's callbacks; it is only built here, and
            // connecting is left to onStart.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            // Window features must be requested before setContentView; this one enables the
            // spinner toggled by setSupportProgressBarIndeterminateVisibility.
            supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setContentView(R.layout.map);
            sharedPref = MySharedPreferenceSingleton.getInstance(getApplicationContext());

            // The fragments are declared in the map layout, so they are looked up by id rather
            // than created here.
            lpgMapFragment = (LpgMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.lpgmap);
            lpgListFragment = (LpgListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.lpglist);
            try {
                lpgFavFragment = (LpgFavFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.lpgfav);
                // The list, favourites and map fragments all receive the favourite DAO from the
                // same helper; on SQLException the error is only printed and the fragments are
                // left without a DAO.
                lpgListFragment.setFavoriteDao(getHelper().getFavouriteDao());
                lpgFavFragment.setFavDao(getHelper().getFavouriteDao());
                lpgMapFragment.setFavDao(getHelper().getFavouriteDao());
            } catch (SQLException e) {
                e.printStackTrace();
            } //FIXME do this async!!!
            lpgPrefFragment = (LpgPrefFragment) getSupportFragmentManager().findFragmentById(R.id.lpgpref);

            lpgHelpFragment = (LpgHelpFragment) getSupportFragmentManager().findFragmentById(R.id.lpghelp);

            // Initial state: only the map is visible. Later navigation just toggles visibility, so
            // each fragment keeps its state while hidden.
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(lpgMapFragment)
                    .hide(lpgListFragment)
                    .hide(lpgFavFragment)
                    .hide(lpgPrefFragment)
                    .hide(lpgHelpFragment)
                    .commit();
            // Must match the fragment shown above, because the first hide in
            // onNavigationItemSelected acts on this reference.
            currentFragment = lpgMapFragment;

            lpgCngApp = (LpgCngApp) getApplication();

            // Drop-down entries come from R.array.views; their order must match positions 0 to 4
            // handled in onNavigationItemSelected.
            ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
                    getSupportActionBar().getThemedContext(),
                    R.array.views, R.layout.sherlock_spinner_item);
            list.setDropDownViewResource(R.layout.spinner_dropdown_item);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setListNavigationCallbacks(list, this);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Spinner stays hidden until a FetchStationTask starts.
            setSupportProgressBarIndeterminateVisibility(false);

            // May show a dialog asking to enable location providers, before the location client
            // has even connected.
            checkLocationProviders();
            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();
            // Balance accuracy against power use
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Set the update interval to 5 seconds
            mLocationRequest.setInterval(5000L);
            // Set the fastest update interval to 1 second
            mLocationRequest.setFastestInterval(1000L);

            Log.d(TAG, "onCreate() finished");
        }
    }

    @Override
    public void onStart() {
        // Connecting here pairs with the disconnect in onStop; the result arrives later in
        // onConnected or onConnectionFailed.
        super.onStart();
        // Connect the client.
        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the client exists
        if (mGoogleApiClient != null) {
            // Stop location updates before disconnecting
            if (mGoogleApiClient.isConnected()) {
                // The fused API needs a connected client, so updates are removed only when
                // connected; onConnected requests them again after the next connect.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            // After this, the next onStart reconnects and onConnected runs again, but
            // uiInitialized stops initUI from repeating.
            mGoogleApiClient.disconnect();
        }
        EasyTracker.getInstance().activityStop(this);
    }


	/* Initializes the UI once the location client has connected.
	 */
    private void initUI() {
        // Runs once per activity instance from onConnected, so the location client is already
        // connected when centerMap is called below.
        boolean isPurchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IS_PURCHASED", false);
        int startedCount = sharedPref.getStartedCount();
        // The donation dialog appears when the started count is a multiple of 25 (0, 25, 50, ...)
        // and the purchase flag is false.
        if (startedCount % 25 == 0 && !isPurchased) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.donation_text)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://search?q=pname:com.rocketdev.support"));
                            startActivity(supportIntent);
                        }
                    })
                    .setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create();
            builder.show();
        }
        // Only on the first start (count 1): ask for the fuel type, possibly show the migration
        // notice, and request a backup restore.
        if (startedCount == 1) {
            String fuelType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("search_for", "FooDummy");
            if ("FooDummy".equalsIgnoreCase(fuelType)) {
                // Not cancellable, so the user must pick LPG or CNG; both buttons set the type,
                // turn on search at startup, refresh the preference screen and set the map
                // fragment's start flag so the next location fix triggers a search.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.search_for_lpg_or_cng)
                        .setPositiveButton("LPG", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Search for LPG please
                                sharedPref.setLpgType(true);
                                sharedPref.setSearchOnStartup(true);
                                lpgPrefFragment.refreshSettings(); //We should clean up this
                                lpgMapFragment.setFragmentStart(true);
                                sharedPref.setSearchOnStartup(true);
                                // Attempts the search straight away with the last known location,
                                // without waiting for a new fix.
                                centerMap();
                                dialog.dismiss();
                            }
                        }).setCancelable(false)
                        .setNegativeButton("CNG", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sharedPref.setLpgType(false);
                                sharedPref.setSearchOnStartup(true);
                                lpgPrefFragment.refreshSettings(); //We should clean up this
                                lpgMapFragment.setFragmentStart(true);
                                sharedPref.setSearchOnStartup(true);
                                centerMap();
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                sharedPref.setLpgType("LPG".equalsIgnoreCase(fuelType));
            }
            // A true "registered_user" preference shows a one-off migration notice on first start.
            boolean showMigrationDialog = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("registered_user", false);
            if (showMigrationDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.migration_text).setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
            // Any exception from the restore request is only logged, so startup continues.
            try {
                (new BackupManager(getApplicationContext())).requestRestore(new MyRestoreObserver() {
                });
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // The long-click hint is shown once: the flag is written right after showing, so it stays
        // set even if the dialog is never confirmed.
        if (!(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("MapLongClickShown", false))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.longmapclicktest).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("MapLongClickShown", true).commit();
        }

        // Runs right away, while any dialog above is still open, because AlertDialog.show does not
        // block.
        if (sharedPref.isSearchOnStartup()) {
            centerMap();
        }
    }

    /**
     * Passes the last known location to the map fragment; it is null when the client is not
     * connected or no fix exists yet.
     */
    private void centerMap() {
        if (lpgMapFragment != null) {
            Location location = getMyLocation();
            lpgMapFragment.centerMapAndDoFirstSearch(location);    //TODO Fix that thing as we need to device the getmylocation and the search
        }
    }

    /*
     * Returns the last known location, or null if the location client
     * is not connected.
     */
    private Location getMyLastLocation() {
        // Stays null unless the client exists and is connected, so callers get null both in the
        // Play services error path and before onConnected.
        Location returnValue = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            returnValue = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        }
        return returnValue;
    }

    /**
     * Moves the camera only and starts no search; it does nothing when the map fragment is absent.
     */
    private void centerMap(double latitude, double longitude) {
        if (lpgMapFragment != null) {
            lpgMapFragment.centerMap(latitude, longitude);
        }
    }

    private void clearMapOverlays() {
        if (lpgMapFragment != null) {
            lpgMapFragment.clearOverlays();
        }
    }

    /**
     * Order matters: the coordinates and fuel type must be stored in the shared entity before the
     * new FetchStationTask is built, because its constructor copies them from there.
     */
    public void searchForStations(double lat, double lon) {
        Log.d(TAG, "Starting search for stations");

        // Clearing the old stations and markers first means a failed or empty search leaves an
        // empty map instead of stale results.
        getResultEntity().clear();
        clearMapOverlays();
        getResultEntity().setLatitude(lat);
        getResultEntity().setLongitude(lon);

        // The map fragment keeps the coordinates of the latest search alongside its camera
        // position.
        if (lpgMapFragment != null) {
            lpgMapFragment.setLastLatitude(lat);
            lpgMapFragment.setLastLongitude(lon);
        }

        // The fuel type is read from preferences at search time, so a change in settings applies
        // to the next search.
        getResultEntity().setFuelType((sharedPref.isLpgType()) ? "LPG" : "CNG");
        // cancel(false) does not interrupt a download in progress, but a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so its stations never reach the shared result.
        if (fetchStationTask != null) {
            fetchStationTask.cancel(false);
        }
        fetchStationTask = new FetchStationTask();
        fetchStationTask.execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() entered. Saving current latitude and longitude");
        // Saves the camera position and zoom; onResume hands them back to the map fragment.
        if (lpgPrefFragment != null && lpgMapFragment != null) {
            sharedPref.setLastLatitude(lpgMapFragment.getCurrentLatitude());
            sharedPref.setLastLongitude(lpgMapFragment.getCurrentLongitude());
            sharedPref.setLastZoom(lpgMapFragment.getCurrentZoom());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() entered");
        // Assigned again here so it is non-null even when onCreate took the Play services error
        // path.
        sharedPref = MySharedPreferenceSingleton.getInstance(getApplicationContext());
        final double lat = sharedPref.getLastLatitude();
        final double lon = sharedPref.getLastLongitude();
        final float zoom = sharedPref.getLastZoom();
        Log.d(TAG, "Restoring location: " + lat + "," + lon);

        // The fragment is null in the error path; otherwise it receives the position saved in
        // onPause.
        if (lpgMapFragment != null) {
            lpgMapFragment.setLastLatitude(lat);
            lpgMapFragment.setLastLongitude(lon);
            lpgMapFragment.setLastZoom(zoom);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy entered");
        // Releases only if getHelper obtained a helper, keeping acquire and release paired.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d(TAG, "Creating menu options");
        getMenuInflater().inflate(R.menu.activity_lpg_map, menu);
        searchMenuItem = menu.findItem(R.id.menu_searchLocation);
        // The search box is the menu item's action view; the activity receives its query
        // submissions through onQueryTextSubmit.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ones, so no other handler sees them.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button centers the map on the current location
                centerMap();
                break;
            case R.id.menu_searchLocation:
                // Expands the search box so typing can begin at once.
                searchView.setIconified(false);
                break;
        }
        return true;
    }

    /**
     * Both providers off gives "NETWORKGPS"; only the network provider off gives "NETWORK"; with
     * the network provider on, no dialog appears whatever the GPS state.
     */
    public void checkLocationProviders() {
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LocationDialogFragment fragment = new LocationDialogFragment();
            fragment.setProvider("NETWORKGPS");
            fragment.show(getSupportFragmentManager(), TAG);
        } else if (!lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LocationDialogFragment fragment = new LocationDialogFragment();
            fragment.setProvider("NETWORK");
            fragment.show(getSupportFragmentManager(), TAG);
        }
    }

    /**
     * Shows a dialog offering to open the system location settings; the provider string picks the
     * message.
     */
    public static class LocationDialogFragment extends DialogFragment {
        private String provider;

        /**
         * @param provider the provider to set
         */
        public void setProvider(String provider) {
            this.provider = provider;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only "NETWORK" gets the location-service text; "GPS", "NETWORKGPS" and null all get
            // the GPS and network text.
            if ("GPS".equals(provider)) {
                builder.setMessage(R.string.enable_gps_network_service);
            } else if ("NETWORK".equals(provider)) {
                builder.setMessage(R.string.enable_location_service);
            } else {
                builder.setMessage(R.string.enable_gps_network_service);
            }
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system location source settings screen.
                            startActivityForResult(intent, 1);
                        }
                    }).setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Every DAO access in this activity goes through this lazy getter; the helper is released once
     * in onDestroy.
     */
    public DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // The box is cleared and collapsed before geocoding, so it closes even when no city is
        // found.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchInCity(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves query changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Log.d(TAG, "Selected navigation id " + itemPosition);
        // Reset first so that any position other than 0 counts as off the map for onBackPressed.
        mapDisplayed = false;
        if (itemPosition == 0) {
            mapDisplayed = true;
            EasyTracker.getTracker().sendView("MapScreen");
            if (currentFragment != lpgMapFragment) {
                // Traffic display is reapplied only when returning from another screen, so a
                // change made in preferences takes effect.
                lpgMapFragment.setTrafficInfo(sharedPref.isShowTrafficInformation());
                getSupportFragmentManager().beginTransaction().hide(currentFragment).show(lpgMapFragment).commit();
            }
            currentFragment = lpgMapFragment;
        } else if (itemPosition == 1) {
            EasyTracker.getTracker().sendView("ListScreen");
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(lpgListFragment).commit();
            try {
                // The list is refilled from the favourite DAO each time it is shown; an
                // SQLException is only printed.
                lpgListFragment.fillWithItems(getHelper().getFavouriteDao());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            currentFragment = lpgListFragment;
        } else if (itemPosition == 2) {
            EasyTracker.getTracker().sendView("FavScreen");
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(lpgFavFragment).commit();
            lpgFavFragment.fillWithItems();
            currentFragment = lpgFavFragment;
        } else if (itemPosition == 3) {
            EasyTracker.getTracker().sendView("PrefScreen");
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(lpgPrefFragment).commit();
            currentFragment = lpgPrefFragment;
        } else if (itemPosition == 4) {
            EasyTracker.getTracker().sendView("HelpScreen");
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(lpgHelpFragment).commit();
            currentFragment = lpgHelpFragment;
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stored so that getIntent returns the latest search intent.
        setIntent(intent);
        handleIntent(intent);
    }

    public LpgCngApp getLpgCngApp() {
        return lpgCngApp;
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents with a non-null query are handled; the query is trimmed
        // before geocoding.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = null;
            if ((query = intent.getStringExtra(SearchManager.QUERY)) != null) {
                query = query.trim();
                searchInCity(query);
            }
        }
    }

    private void searchInCity(String city) {
        Geocoder geocoder = new Geocoder(getApplicationContext());
        try {
            // Up to 10 matches are requested but only the first is used; for example, if "Wien"
            // yields three addresses, the search runs at the first one's coordinates.
            List<Address> results = geocoder.getFromLocationName(city, 10);
            // An empty result silently does nothing; only an IOException shows the error toast.
            if (results.size() > 0) {
                double latitude = results.get(0).getLatitude();
                double longitude = results.get(0).getLongitude();
                searchForStations(latitude, longitude);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_finding_city, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The field starts initialised, so this normally returns the same instance; it is recreated
     * only if the field has become null.
     */
    public ResultEntity getResultEntity() {
        if (resultEntity == null) {
            resultEntity = new ResultEntity();
        }
        return resultEntity;
    }

    @Override
    public void onBackPressed() {
        // On the map, Back asks before leaving; on any other screen it selects drop-down position
        // 0, which goes through onNavigationItemSelected back to the map.
        if (mapDisplayed) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.exit_title)).setMessage(getString(R.string.exit_desc))
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the activity's own default Back handling, which finishes the
                            // screen, not this override again.
                            LpgMap.super.onBackPressed();
                        }
                    }).create().show();
        } else {
            getSupportActionBar().setSelectedNavigationItem(0);
        }
    }

    /**
     * The background thread fills a private ResultEntity and never touches the shared one;
     * onPostExecute merges the results on the UI thread.
     */
    private class FetchStationTask extends AsyncTask<Void, Void, Void> {
        /** Filled on the background thread; onPostExecute hands its stations to the shared result. */
        private final ResultEntity fetched = new ResultEntity();
        /** Set when the stations could not be fetched. */
        private boolean failed;

        /**
         * Runs on the thread that creates the task, in searchForStations, and copies the search
         * point and fuel type; later changes to the shared entity do not affect this task.
         */
        public FetchStationTask() {
            fetched.setLatitude(getResultEntity().getLatitude());
            fetched.setLongitude(getResultEntity().getLongitude());
            fetched.setFuelType(getResultEntity().getFuelType());
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner, clears markers and moves the camera to the search point before
            // the download begins.
            setSupportProgressBarIndeterminateVisibility(true);
            clearMapOverlays();
            centerMap(getResultEntity().getLatitude(), getResultEntity().getLongitude());
        }


        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Fetching stations in the background");
            final ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            String url;
            // With no active network nothing is fetched and failed stays false, so onPostExecute
            // reports a count of zero.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                final double latitude = fetched.getLatitude(),
                        longitude = fetched.getLongitude();
                final String fuelType = fetched.getFuelType();

                // Any fuel type other than "CNG", ignoring case, requests LPG stations; the
                // coordinates are appended in their default double text form.
                if ("CNG".equalsIgnoreCase(fuelType)) {
                    url = "http://www.gas-tankstellen.de/app/android/0_2/geo.php?mode=cng&lon=" + longitude + "&lat=" + latitude;
                } else {
                    url = "http://www.gas-tankstellen.de/app/android/0_2/geo.php?mode=lpg&lon=" + longitude
                            + "&lat=" + latitude;
                }
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // A status other than 200 skips parsing without setting failed, giving the
                    // same zero-count result as no network.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        //That is the xml we look for

                        InputStream in = httpResponse.getEntity().getContent();
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true);
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        // Do not resolve external entities; ignored if the parser does not support it
                        try {
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException e) {
                            Log.d(TAG, "External entity features not supported");
                        }

                        // The handler gets the task's private entity as its target, plus four
                        // search flags read from preferences.
                        GasStationHandler gasStationHandler = new GasStationHandler(
                                fetched, sharedPref.isSearchDailyStations(),
                                sharedPref.isSearch24hStations(), sharedPref.isSearchRozStations(),
                                sharedPref.isIgnoreDefectStations()
                        );
                        xr.setContentHandler(gasStationHandler);

                        InputSource is = new InputSource(in);
                        // Forces UTF-8 decoding of the response stream, whatever the XML
                        // declaration says.
                        is.setEncoding("UTF-8");
                        xr.parse(is);
                        // Minimum and maximum are taken over positive prices only; a price of 0.0
                        // means the station has no price.
                        double maxPrice = Double.MIN_VALUE;
                        double minPrice = Double.MAX_VALUE;
                        for (GasStation gasStation : fetched.getFoundGasStations()) {
                            if (gasStation.getPrice() > 0.0) {
                                if (gasStation.getPrice() > maxPrice) {
                                    maxPrice = gasStation.getPrice();
                                }
                                if (gasStation.getPrice() < minPrice) {
                                    minPrice = gasStation.getPrice();
                                }
                            }
                        }
                        // The price range is split into thirds. With min 1.00 and max 1.30 the
                        // step is 0.10: 1.05 is below 1.10 and gets rank 0, 1.25 is above 1.20 and
                        // gets rank 2, and 1.15 gets rank 1.
                        double splittedRank = (maxPrice - minPrice) / 3;
                        for (GasStation gasStation : fetched.getFoundGasStations()) {
                            // Stations without a price get rank 2, the same as the most expensive
                            // third.
                            if (gasStation.getPrice() == 0.0)
                                gasStation.setCalculatedRank(2);
                            else if (gasStation.getPrice() < (minPrice + splittedRank))
                                gasStation.setCalculatedRank(0);
                            else if (gasStation.getPrice() > (maxPrice - splittedRank))
                                gasStation.setCalculatedRank(2);
                            else
                                gasStation.setCalculatedRank(1);
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (SAXException e) {
                    e.printStackTrace();
                    failed = true;
                } finally {
                    // Runs whether the parse succeeds or throws, so the client's connections are
                    // always shut down.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "onPostExecute( entered");
            // Runs on the UI thread, so adding to the shared result here does not race with the
            // fragments reading it.
            getResultEntity().getFoundGasStations().addAll(fetched.getFoundGasStations());
            Log.i(TAG, "Fetched " + getResultEntity().getFoundGasStations().size() + " stations");
            // The toast shows either the error text or the number of stations now in the shared
            // result.
            Toast.makeText(LpgMap.this, failed ? getString(R.string.error_fetching_stations)
                    : getResultEntity().getFoundGasStations().size() + " " + getString(R.string.stations_found_toast), Toast.LENGTH_SHORT).show();
            setSupportProgressBarIndeterminateVisibility(false);
            for (GasStation gasStation : getResultEntity().getFoundGasStations()) {
                //Place marker on map
                final Marker marker = lpgMapFragment.placeMarkerOnMap(gasStation);
                getResultEntity().addMarkerInfo(marker, gasStation);
            }
            // The list fragment receives the same station list the map markers were built from.
            lpgListFragment.setGasStations(getResultEntity().getFoundGasStations());
        }
    }

    /**
     * Public access to the last known location; returns null whenever getMyLastLocation does.
     */
    public Location getMyLocation() {
        return getMyLastLocation();
    }

    // Define a DialogFragment that displays the error dialog
    public static class ErrorDialogFragment extends DialogFragment {

        // Field to contain the error dialog
        private Dialog mDialog;

        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        // Return a Dialog to the DialogFragment.
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Hands back whatever setDialog stored instead of building a new dialog.
            return mDialog;
        }
    }

    /**
     * Play services may return no dialog for an error code; in that case nothing is shown.
     */
    private void showErrorDialog(int errorCode) {

        // Get the error dialog from Google Play services
        Dialog errorDialog =
                GooglePlayServicesUtil.getErrorDialog(
                        errorCode,
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);

        // If Google Play services can provide an error dialog
        if (errorDialog != null) {

            // Create a new DialogFragment in which to show the error dialog
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();

            // Set the dialog in the DialogFragment
            errorFragment.setDialog(errorDialog);

            // Show the error dialog in the DialogFragment
            errorFragment.show(getSupportFragmentManager(), "Location Updates");
        }
    }

    /**
     * A resolvable error starts Play services' resolution activity with the shared request code;
     * otherwise the error dialog is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // error.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, display a dialog to the
            // user with the error.
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Updates are requested on every connect, since onStop removes them before each
        // disconnect.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        // Once per start of this screen, not on each reconnect after it comes back.
        if (!uiInitialized) {
            // The flag is set before initUI runs, so a reconnect during or after initUI cannot run
            // it a second time.
            uiInitialized = true;
            initUI();
        }
    }

    /*
     * Called by Location Services if the connection to the
     * location client is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Nothing to do
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are ignored unless the map fragment reports its start flag, which the first-run
        // fuel dialogs set; otherwise the map would re-centre and search on every update.
        if(lpgMapFragment != null && lpgMapFragment.isFragmentStart()){
            lpgMapFragment.centerMapAndDoFirstSearch(location);
        }

    }

}
