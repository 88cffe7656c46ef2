/*
 * Drives the settings view of the LpgMap activity under Robolectric and checks that each control
 * writes through to the preference object returned by prefs(). It also checks that some controls
 * reach BackupManager, GoogleAnalytics or the map, that the backup agent is registered, and that
 * the shipped ORMLite config matches GasStation. Most tests call showSettings first, and a clicked
 * view's new value is then read back from prefs(). The expected checkbox states are the same
 * defaults that StartupTest asserts, apart from what a test stores before starting.
 */
package com.lorrovex.lpgfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.lorrovex.lpgfinder.activity.LpgCngBackupHelper;
import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

	/**
	 * Selects entry 3 of the action bar list and calls idle() before returning, so later
	 * findViewById calls see the switched view.
	 */
	private LpgMap showSettings() {
		LpgMap lpgMap = startApp();
		lpgMap.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		return lpgMap;
	}

	@Test
	public void checkBoxesShowAndStoreTheirSettings() {
		// Stored before start so the roz box appears checked, giving one box among the defaults
		// whose click turns true into false.
		prefs().setSearchRozStations(true);
		LpgMap lpgMap = showSettings();
		// boxes and shown are parallel arrays: shown[i] is the state expected on screen for
		// boxes[i].
		int[] boxes = {R.id.prefSearchOnStart_cb, R.id.prefSearchDailyCB, R.id.prefSearch24hCB, R.id.prefSearchRozCB,
				R.id.prefShowTrafficInfo, R.id.prefSubmitStats, R.id.prefIgnoreDefectStations};
		boolean[] shown = {false, false, false, true, false, true, true};
		// Baseline of backup notifications, so the check below counts only these clicks: seven
		// boxes means the count must grow by exactly seven, one per click.
		int changes = shadowOf(new BackupManager(context)).getDataChangedCount();
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = (CheckBox) lpgMap.findViewById(boxes[i]);
			assertEquals(shown[i], box.isChecked());
			box.performClick();
		}
		assertEquals(changes + boxes.length, shadowOf(new BackupManager(context)).getDataChangedCount());
		// Every click flipped its value: the three search boxes went from false to true, and roz,
		// submit stats and ignore defect went from true to false.
		assertTrue(prefs().isSearchOnStartup() && prefs().isSearchDailyStations() && prefs().isSearch24hStations());
		assertFalse(prefs().isSearchRozStations() || prefs().isSubmitStats() || prefs().isIgnoreDefectStations());
		// Unchecking submit stats opts the app out of analytics, and clicking the same box again
		// must clear the opt-out.
		assertTrue(GoogleAnalytics.getInstance(context).isAppOptOut());
		((CheckBox) lpgMap.findViewById(R.id.prefSubmitStats)).performClick();
		assertFalse(GoogleAnalytics.getInstance(context).isAppOptOut());

		// The fuel toggle starts checked because LPG is the default type, and one click stores a
		// type other than LPG.
		ToggleButton fuel = (ToggleButton) lpgMap.findViewById(R.id.prefSearchGasType_tb);
		assertTrue(fuel.isChecked());
		fuel.performClick();
		assertFalse(prefs().isLpgType());

		// The box loop turned traffic on, and going back to list entry 0 and idling must leave the
		// map with traffic shown.
		assertTrue(prefs().isShowTrafficInformation());
		lpgMap.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		assertTrue(mapFragment().getMap().isTrafficEnabled());
	}

	@Test
	public void navigationLabelChoosesTheApp() {
		LpgMap lpgMap = showSettings();
		TextView label = (TextView) lpgMap.findViewById(R.id.navigation_tv);
		// The click opens a dialog tagged NavigationDialog, and picking row 0 must both show and
		// store that app's name.
		label.performClick();
		ListView apps = (ListView) dialogView("NavigationDialog").findViewById(R.id.listview_options_dialog_listview);
		apps.performItemClick(row(apps, 0), 0, 0);
		assertEquals("Google Navigation", label.getText().toString());
		assertEquals("Google Navigation", prefs().getNavigationApp());
		// Choosing a navigation app must not start any activity.
		assertEquals(null, shadowOf(lpgMap).getNextStartedActivity());
	}

	@Test
	public void deviceIdDialogStoresNineOrMoreCharactersOnly() {
		LpgMap lpgMap = showSettings();
		TextView label = (TextView) lpgMap.findViewById(R.id.pref_udid_tv);
		assertEquals(prefs().getUdid(), label.getText().toString());
		// The edit dialog opens on a long click, not a plain one, and starts filled with the
		// current id.
		label.performLongClick();
		View dialog = dialogView("UdidDialog");
		EditText id = (EditText) dialog.findViewById(R.id.editText1);
		assertEquals(prefs().getUdid(), id.getText().toString());
		String old = prefs().getUdid();
		// The text is trimmed before the length check: " 12345678 " leaves 8 characters and is
		// refused with a toast, keeping the old id, while " 123456789 " leaves 9 and is stored
		// without spaces.
		id.setText(" 12345678 ");
		dialog.findViewById(R.id.udid_layout_button_ok).performClick();
		assertEquals(context.getString(R.string.udid_minimum_length_not_reached), ShadowToast.getTextOfLatestToast());
		assertEquals(old, prefs().getUdid());
		id.setText(" 123456789 ");
		dialog.findViewById(R.id.udid_layout_button_ok).performClick();
		assertEquals("123456789", prefs().getUdid());
		assertEquals("123456789", label.getText().toString());
	}

	@Test
	public void helpAndBackNavigation() {
		LpgMap lpgMap = startApp();
		lpgMap.getSupportActionBar().setSelectedNavigationItem(4);
		idle();
		assertTrue(lpgMap.getSupportFragmentManager().findFragmentById(R.id.lpghelp).isVisible());
		lpgMap.onBackPressed();
		idle();
		assertEquals(0, lpgMap.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(lpgMap.getSupportFragmentManager().findFragmentById(R.id.lpgmap).isVisible());
		lpgMap.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.exit_desc), String.valueOf(shadowOf(exit).getMessage()));
		// Confirming the exit dialog must finish the activity.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(lpgMap.isFinishing());
	}

	@Test
	public void backupAgentBacksUpTheAppPreferences() throws Exception {
		assertEquals(LpgCngBackupHelper.class.getName(), context.getApplicationInfo().backupAgentName);
		LpgCngBackupHelper agent = BackupAgentController.of(new LpgCngBackupHelper()).create().get();
		Object dispatcher = LpgCngBackupHelper.class.getMethod("getDispatcher").invoke(agent);
		Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
		helpers.setAccessible(true);
		Object helper = ((Map<?, ?>) helpers.get(dispatcher)).get("prefs");
		Field groups = helper.getClass().getDeclaredField("mPrefGroups");
		groups.setAccessible(true);
		assertEquals("[LPGPref]", java.util.Arrays.toString((String[]) groups.get(helper)));
	}

	@Test
	public void shippedOrmliteConfigIsWhatDatabaseConfigUtilWritesForGasStation() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		OrmLiteConfigUtil.writeConfigFile(written, new Class<?>[] {GasStation.class});
		String shipped = new String(Files.readAllBytes(Paths.get("src/main/res/raw/ormlite_config.txt")), StandardCharsets.UTF_8);
		assertEquals(written.toString("UTF-8").replaceAll("# generated on .*\n", ""), shipped.replaceAll("# generated on .*\n", ""));
	}
}
