/*
 * Shared base for the Robolectric tests. Before each test it prepares the emulated device and
 * starts a local station server; after each test it tears the activity down and clears static
 * state that would leak into the next test. Subclasses start LpgMap through startApp or
 * startAndSearchAtHannover and then drive the UI with the row, dialog and option helpers. Searches
 * and price reports run in background tasks that post their results to the main looper, so waitFor
 * polls and idles that looper until the expected state appears.
 */
package com.lorrovex.lpgfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import com.j256.ormlite.dao.DaoManager;
import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.fragment.LpgMapFragment;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import launcher.AppLauncher;
import stationserver.StationServer;

/** Starts the app as a device would: Play services installed, a location fix, the station server up. */
public abstract class AppTestSupport {
	/**
	 * Coordinates the tests use both as the device's fix and as the search centre.
	 */
	public static final double HANNOVER_LAT = 52.372068, HANNOVER_LON = 9.735686;

	protected Context context;
	protected ActivityController<LpgMap> controller;

	@Before
	public void setUpDevice() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppLauncher.prepareDevice(context);
		StationServer.start();
	}

	@After
	public void tearDownApp() throws Exception {
		if (controller != null) {
			// Runs the remaining lifecycle steps so the activity ends as it would on a device.
			controller.pause().stop().destroy();
		}
		// The preferences singleton survives between tests in the same JVM; nulling its static
		// field makes getInstance build a fresh one over the new test's preferences.
		Field singleton = MySharedPreferenceSingleton.class.getDeclaredField("mySharedPreferenceSingleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		// DaoManager caches DAOs statically; clearing it stops a DAO bound to the previous test's
		// database from being reused.
		DaoManager.clearCache();
	}

	protected void fixLocation(double lat, double lon) {
		AppLauncher.fixLocation(context, lat, lon);
	}

	/** The shown alert dialog with the message, or null. */
	protected AlertDialog dialogSaying(int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into "null", so a dialog without a message never
			// matches and the comparison can't throw.
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& context.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	protected LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	protected MySharedPreferenceSingleton prefs() {
		return MySharedPreferenceSingleton.getInstance(context);
	}

	protected LpgMapFragment mapFragment() {
		return (LpgMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.lpgmap);
	}

	/** Starts the app at Hannover and waits for the search that the location fix starts. */
	protected LpgMap startAndSearchAtHannover() throws Exception {
		// Without this, the first start asks whether to search for LPG or CNG (see SearchTest)
		// instead of searching straight away.
		prefs().setSearchOnStartup(true);
		fixLocation(HANNOVER_LAT, HANNOVER_LON);
		LpgMap lpgMap = startApp();
		waitForStations();
		return lpgMap;
	}

	/** Waits for a search's result toast. */
	protected void waitForStations() throws Exception {
		// String.valueOf keeps a null from throwing before any toast exists. The wait ends on the
		// latest toast with this ending, so a toast left from an earlier search in the same test
		// also satisfies it.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("stations found"));
	}

	protected LpgMap startApp() {
		// setup() runs create, start, resume and visible; the idle then lets posted work, such as
		// fragment transactions, run.
		controller = Robolectric.buildActivity(LpgMap.class).setup();
		idle();
		return controller.get();
	}

	protected static View row(ListView list, int position) {
		// Builds the row afresh from the adapter with no recycled view, so the returned view is
		// not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The view of the dialog fragment shown under the tag. */
	protected View dialogView(String tag) {
		// Idles first so that a pending show() has committed. If no fragment has the tag, the cast
		// passes null through and getView throws NullPointerException.
		idle();
		return ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** The options dialog's view, after a click on a card or a marker's info window opened it. */
	protected View optionsDialog() {
		return dialogView("listViewDialog");
	}

	protected void chooseOption(View dialog, int position) {
		ListView options = (ListView) dialog.findViewById(R.id.listview_options_dialog_listview);
		// The position doubles as the item id.
		options.performItemClick(row(options, position), position, position);
		idle();
	}

	/** Opens the options dialog with a click on the info window of the station's marker. */
	protected View openOptionsFromMarker(String stationName) {
		// Clicks every marker whose title matches. If nothing matches, optionsDialog finds no
		// fragment.
		for (Marker marker : mapFragment().getMap().getMarkers()) {
			if (stationName.equals(marker.getTitle())) {
				mapFragment().getMap().clickInfoWindow(marker);
			}
		}
		return optionsDialog();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of ten seconds. The condition is checked before each sleep, so a state
		// already reached returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives background threads time to finish, and the idle then runs whatever
			// they posted.
			Thread.sleep(20);
			idle();
		}
	}
}
