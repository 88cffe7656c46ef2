/*
 * Robolectric tests of price reports: confirming or setting a price from the options dialog, the
 * register prompt for users not marked registered, and the registration wizard. They also call
 * PriceSubmitter's private parsing and evaluation steps through reflection. Reports go to the
 * local station server in the background, so the tests wait for the InfoDialog fragment or an
 * error toast before checking. The registered flag decides whether a report is sent at all, and
 * each answer's result code decides whether the flag stays set.
 */
package com.lorrovex.lpgfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.activity.RegisterActivity;
import com.lorrovex.lpgfinder.util.PriceSubmitResult;
import com.lorrovex.lpgfinder.util.PriceSubmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PriceTest extends AppTestSupport {

	private LpgMap lpgMap;

	/** Waits for the price server's answer and gives the message InfoDialog shows. */
	private String infoDialogMessage() throws Exception {
		waitFor(() -> lpgMap.getSupportFragmentManager().findFragmentByTag("InfoDialog") != null);
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Option 4 confirms the current price. The server's answer comes back as title and message,
	 * and a successful confirm keeps the user registered.
	 */
	@Test
	public void confirmPriceShowsTheServersAnswer() throws Exception {
		prefs().setRegistered(true);
		lpgMap = startAndSearchAtHannover();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 4);
		assertEquals("The price 0.749 was confirmed.", infoDialogMessage());
		assertEquals("Thank you", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(prefs().isRegistered());
	}

	/**
	 * With the server stopped the report fails on the device side, which shows as code -6 in a
	 * toast. The negative code clears the registered flag.
	 */
	@Test
	public void confirmWithTheServerUnreachableShowsTheErrorAndClearsTheFlag() throws Exception {
		prefs().setRegistered(true);
		lpgMap = startAndSearchAtHannover();
		StationServer.stop();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 4);
		waitFor(() -> ShadowToast.getTextOfLatestToast().toString().contains("Errorcode"));
		assertEquals("The price could not be sent (Errorcode: -6)", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().isRegistered());
	}

	/**
	 * Option 5 opens the price dialog with the current price filled in. Submitting a changed price
	 * and a message stores it on the server, and a new search must return it for the same station.
	 */
	@Test
	public void setPriceSendsANewPriceThatTheNextSearchShows() throws Exception {
		prefs().setRegistered(true);
		lpgMap = startAndSearchAtHannover();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 5);
		View priceDialog = dialogView("PriceDialog");
		EditText price = (EditText) priceDialog.findViewById(R.id.priceEditText);
		assertEquals("0.749", price.getText().toString());
		price.setText("0.699");
		((EditText) priceDialog.findViewById(R.id.price_layout_msg_edittext)).setText("new pump");
		priceDialog.findViewById(R.id.PriceSubmitButton).performClick();
		assertEquals("The new price 0.699 was stored.", infoDialogMessage());

		lpgMap.searchForStations(HANNOVER_LAT, HANNOVER_LON);
		waitFor(() -> lpgMap.getResultEntity().getFoundGasStations().size() == 7);
		assertEquals(0.699, lpgMap.getResultEntity().getFoundGasStations().get(0).getPrice(), 0);
	}

	/**
	 * Submitting without editing sends the prefilled price, which the server answers as a
	 * confirmation rather than a new price.
	 */
	@Test
	public void setPriceWithTheTextUnchangedConfirms() throws Exception {
		prefs().setRegistered(true);
		lpgMap = startAndSearchAtHannover();
		chooseOption(openOptionsFromMarker("Tankhof Linden"), 5);
		dialogView("PriceDialog").findViewById(R.id.PriceSubmitButton).performClick();
		assertEquals("The price 0.829 was confirmed.", infoDialogMessage());
	}

	/**
	 * Without the registered flag, options 4 and 5 open the register dialog, which shows the
	 * device id. "No" closes it and keeps the flag off, "Yes" starts RegisterActivity, and the
	 * account-present button sets the flag and goes on to the prefilled price dialog.
	 */
	@Test
	public void unregisteredUsersAreAskedToRegister() throws Exception {
		lpgMap = startAndSearchAtHannover();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 4);
		View registerDialog = dialogView("RegisterDialog");
		assertTrue(text(registerDialog, R.id.register_dialog_tv).contains(prefs().getUdid()));
		registerDialog.findViewById(R.id.register_dialog_no).performClick();
		idle();
		assertNull(lpgMap.getSupportFragmentManager().findFragmentByTag("RegisterDialog"));
		assertFalse(prefs().isRegistered());

		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 4);
		dialogView("RegisterDialog").findViewById(R.id.register_dialog_yes).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(lpgMap).getNextStartedActivity().getComponent().getClassName());

		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 5);
		dialogView("RegisterDialog").findViewById(R.id.register_dialog_account_present).performClick();
		assertTrue(prefs().isRegistered());
		assertEquals("0.749", ((EditText) dialogView("PriceDialog").findViewById(R.id.priceEditText)).getText().toString());

		// A rotation with the price and register dialogs open closes them.
		prefs().setRegistered(false);
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 4);
		controller.recreate();
		idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("PriceDialog"));
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("RegisterDialog"));
	}

	/**
	 * Each click on the control button moves the wizard's web view to its next page and changes
	 * the help text. The last step shows the device id, marks the device registered, hides the
	 * control button and shows finish, which closes the activity.
	 */
	@Test
	public void registrationWizardWalksItsStepsAndMarksTheDevice() {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.register_activity_webview);
		assertEquals("https://gas-tankstellen.de/menu.php?jump=newuser", shadowOf(webView).getLastLoadedUrl());
		View next = activity.findViewById(R.id.register_control_button);
		next.performClick();
		assertEquals("https://www.gas-tankstellen.de/login.php", shadowOf(webView).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.register_step1), text(activity.getWindow().getDecorView(), R.id.register_activity_help_tv));
		// The flag is set only on reaching the last step, not on the login step.
		assertFalse(prefs().isRegistered());
		next.performClick();
		assertEquals("https://www.gas-tankstellen.de/menu.php?jump=profil", shadowOf(webView).getLastLoadedUrl());
		assertTrue(text(activity.getWindow().getDecorView(), R.id.register_activity_help_tv).contains(prefs().getUdid()));
		assertEquals(View.GONE, next.getVisibility());
		assertTrue(prefs().isRegistered());
		View finish = activity.findViewById(R.id.register_finish_button);
		assertEquals(View.VISIBLE, finish.getVisibility());
		finish.performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * parseHttpResponse is private, so it is called through reflection with the answer as a UTF-8
	 * stream.
	 */
	private PriceSubmitResult parse(PriceSubmitter submitter, String answer) throws Exception {
		Method parse = PriceSubmitter.class.getDeclaredMethod("parseHttpResponse", InputStream.class);
		parse.setAccessible(true);
		return (PriceSubmitResult) parse.invoke(submitter, new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The answer is a run of key/string pairs: title gives the title, error gives the text with
	 * its HTML entities decoded, and result gives the code. Without error and result keys, the
	 * text falls back to error_updating_price and the code to -1.
	 */
	@Test
	public void responseParsingReadsTitleErrorAndResult() throws Exception {
		lpgMap = startApp();
		PriceSubmitter submitter = new PriceSubmitter(lpgMap);
		PriceSubmitResult result = parse(submitter, "<key>title</key><string>Danke</string>\n"
				+ "<key>error</key><string>Preis gespeichert f&#252;r &#39;X&#39;</string>\n<key>result</key><string>1</string>\n");
		assertEquals("Danke", result.getTitle());
		assertEquals("Preis gespeichert für 'X'", result.getText());
		assertEquals(1, result.getErrorcode());

		result = parse(submitter, "<key>title</key><string>Hm</string>\n");
		assertEquals("Hm", result.getTitle());
		assertEquals(lpgMap.getString(R.string.error_updating_price), result.getText());
		assertEquals(-1, result.getErrorcode());
	}

	/**
	 * Feeds each code straight to the evaluation step. Codes 0 and above show their text in a
	 * dialog, negative codes show a toast with the code appended, and only codes above 0 leave the
	 * registered flag set, so code 0 clears it too.
	 */
	@Test
	public void resultCodesDecideBetweenDialogToastAndTheRegisteredFlag() throws Exception {
		lpgMap = startApp();
		Method evaluate = PriceSubmitter.class.getDeclaredMethod("evaluatePriceSubmitResult", PriceSubmitResult.class);
		evaluate.setAccessible(true);
		PriceSubmitter submitter = new PriceSubmitter(lpgMap);
		for (int code : new int[] {1, 2, 0, -6}) {
			prefs().setRegistered(true);
			// Reset so that a toast from an earlier round can't pass the negative-code check.
			ShadowToast.reset();
			evaluate.invoke(submitter, new PriceSubmitResult("T" + code, "M" + code, code));
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (code >= 0) {
				assertEquals("M" + code, String.valueOf(shadowOf(dialog).getMessage()));
				// Dismissed so it isn't left showing into the next round.
				dialog.dismiss();
			} else {
				assertEquals("M-6 (Errorcode: -6)", ShadowToast.getTextOfLatestToast());
			}
			assertEquals("code " + code, code > 0, prefs().isRegistered());
		}
	}
}
