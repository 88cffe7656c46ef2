/*
 * Checks launch-time behaviour of LpgMap: which alert dialogs appear on the first and later
 * starts, how older preference keys are taken over, and when the donation prompt shows. It also
 * covers missing Play services, disabled location providers, and keeping the map camera across
 * pause and resume. Dialogs are read from Robolectric's list of shown dialogs, which keeps growing
 * across starts, so tests call ShadowDialog.reset() before restart to judge only the new start.
 * Preferences written during the first start carry into the restarted activity.
 */
package com.lorrovex.lpgfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestSupport {

	/**
	 * Collects the messages of alert dialogs that are still showing. Dismissed dialogs and dialogs
	 * of other types are skipped, and String.valueOf turns a missing message into the text null.
	 */
	private List<String> dialogMessages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
			}
		}
		return messages;
	}

	/**
	 * Runs the current activity down through pause, stop and destroy before startApp builds a new
	 * one, so a test sees two separate starts.
	 */
	private void restart() {
		controller.pause().stop().destroy();
		startApp();
	}

	@Test
	public void firstStartAsksForTheFuelAndShowsTheLongClickHintOnce() {
		startApp();
		List<String> messages = dialogMessages();
		assertTrue(messages.contains(context.getString(R.string.search_for_lpg_or_cng)));
		assertTrue(messages.contains(context.getString(R.string.longmapclicktest)));
		assertFalse(messages.contains(context.getString(R.string.donation_text)));
		assertFalse(messages.contains(context.getString(R.string.migration_text)));
		// The positive button of the fuel question stores LPG. After reset and restart no dialog
		// shows at all, so both first-start prompts appear only once.
		dialogSaying(R.string.search_for_lpg_or_cng).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().isLpgType());
		ShadowDialog.reset();
		restart();
		assertTrue(dialogMessages().isEmpty());
	}

	@Test
	public void oldFuelPreferenceIsTakenAndOldRegisteredUsersGetTheMigrationNote() {
		// search_for and registered_user are keys in the default shared preferences. A stored CNG
		// is taken over, so the fuel question is skipped and the type is not LPG, and
		// registered_user true brings the migration note.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("search_for", "CNG")
				.putBoolean("registered_user", true).commit();
		startApp();
		List<String> messages = dialogMessages();
		assertFalse(messages.contains(context.getString(R.string.search_for_lpg_or_cng)));
		assertTrue(messages.contains(context.getString(R.string.migration_text)));
		assertFalse(prefs().isLpgType());
	}

	@Test
	public void everyTwentyFifthStartAsksForADonationUnlessPurchased() {
		// With a stored count of 24 this launch is the 25th, which prompts. A count of 49 makes
		// the restart the 50th, also a multiple of 25, so its missing prompt comes from
		// IS_PURCHASED alone.
		context.getSharedPreferences(MySharedPreferenceSingleton.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt("STARTEDCOUNT", 24).commit();
		startApp();
		AlertDialog donation = dialogSaying(R.string.donation_text);
		assertNotNull(donation);
		// The positive button opens a store search for the support package.
		donation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://search?q=pname:com.rocketdev.support", shadowOf(controller.get()).getNextStartedActivity().getDataString());

		ShadowDialog.reset();
		context.getSharedPreferences(MySharedPreferenceSingleton.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt("STARTEDCOUNT", 49).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_PURCHASED", true).commit();
		restart();
		assertFalse(dialogMessages().contains(context.getString(R.string.donation_text)));
	}

	@Test
	public void missingPlayServicesShowTheEmptyScreenAndTheErrorDialog() {
		// Removing the Play services package makes the availability check fail. The activity must
		// then show the problem text ending in " app" and still add the fragment tagged Location
		// Updates.
		shadowOf(context.getPackageManager()).deletePackage("com.google.android.gms");
		LpgMap lpgMap = startApp();
		TextView problem = (TextView) lpgMap.findViewById(R.id.empty_problem_tv);
		assertTrue(problem.getText().toString().startsWith(context.getString(R.string.problem_loading_map)));
		assertTrue(problem.getText().toString().endsWith(" app"));
		assertNotNull(lpgMap.getSupportFragmentManager().findFragmentByTag("Location Updates"));
	}

	@Test
	public void locationProvidersOffAskToOpenTheSettings() {
		// With both providers off, the dialog offers the system location settings. With GPS turned
		// back on but network still off, the restart shows the other message,
		// enable_location_service.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LpgMap lpgMap = startApp();
		AlertDialog dialog = dialogSaying(R.string.enable_gps_network_service);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(lpgMap).getNextStartedActivity().getAction());
		ShadowDialog.reset();

		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		restart();
		assertNotNull(dialogSaying(R.string.enable_location_service));
	}

	@Test
	public void pauseKeepsTheMapPositionAndResumeGivesItBack() {
		startApp();
		GoogleMap map = mapFragment().getMap();
		// Pause must store the moved camera, latitude 53.5511 and zoom 9. Moving to 0,0 at zoom 2
		// before resume shows that resume puts back the stored position instead of keeping the
		// current one.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.5511, 9.9937), 9));
		controller.pause();
		assertEquals(53.5511, prefs().getLastLatitude(), 1e-6);
		assertEquals(9f, prefs().getLastZoom(), 0);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2));
		controller.resume();
		idle();
		assertEquals(53.5511, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(9.9937, map.getCameraPosition().target.longitude, 1e-6);
		assertEquals(9f, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void preferencesDefaultsAndStoredValues() {
		MySharedPreferenceSingleton prefs = prefs();
		assertEquals(52.372068, prefs.getLastLatitude(), 0);
		assertEquals(9.735686, prefs.getLastLongitude(), 0);
		assertEquals(7f, prefs.getLastZoom(), 0);
		assertTrue(prefs.isLpgType() && prefs.isSubmitStats() && prefs.isIgnoreDefectStations());
		assertFalse(prefs.isSearchOnStartup() || prefs.isRegistered() || prefs.isShowTrafficInformation());
		prefs.setLastLatitude(53.55112349);
		// 53.55112349 reads back as 53.551123 with zero tolerance, so the stored latitude keeps
		// six decimals.
		assertEquals(53.551123, prefs.getLastLatitude(), 0);
		String udid = prefs.getUdid();
		// The udid is three hex digits, a dash, then thirteen hex digits or dashes, and a second
		// read returns the same value rather than a new one.
		assertTrue(udid.matches("[0-9A-F]{3}-[0-9A-F-]{13}"));
		assertEquals(udid, prefs.getUdid());
		// Setting true and then false checks that the flag can be cleared, not only set.
		prefs.setRegistered(true);
		prefs.setRegistered(false);
		assertFalse(prefs.isRegistered());
	}
}
