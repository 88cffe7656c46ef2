/*
 * Starts the app the way Android does, under Robolectric, its host here: the station server
 * replacement comes up, then this does the device's part only (Play services installed, a
 * location fix at the app's default position), launches LpgMap, the manifest's launcher, runs
 * its looper and prints what the screen shows.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) throws Exception {
		StationServer.start();
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Play services installed and location on, as on the users' devices. */
	public static void prepareDevice(Context context) {
		PackageInfo playServices = new PackageInfo();
		// Only a bare package record is installed, with version code 0 and no signature, unlike a
		// real Play services install.
		playServices.packageName = "com.google.android.gms";
		shadowOf(context.getPackageManager()).installPackage(playServices);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** A location fix, as the device's GPS gives it. */
	public static void fixLocation(Context context, double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		prepareDevice(context);
		fixLocation(context, 52.372068, 9.735686);

		LpgMap lpgMap = Robolectric.buildActivity(LpgMap.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar actionBar = lpgMap.getSupportActionBar();
		String[] names = lpgMap.getResources().getStringArray(R.array.views);
		StringBuilder views = new StringBuilder();
		for (int i = 0; i < actionBar.getNavigationItemCount(); i++) {
			views.append(i == actionBar.getSelectedNavigationIndex() ? "[" + names[i] + "]" : names[i]).append(' ');
		}
		System.out.println("Screen: " + names[actionBar.getSelectedNavigationIndex()]);
		System.out.println("Action bar list: " + views.toString().trim());
		System.out.println("Stations on the map: " + lpgMap.getResultEntity().getFoundGasStations().size());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
