/*
 * Sends price confirmations and new prices for a station to a server and reports the outcome in
 * the UI. The constructor reads the registration flag and the identifier from preferences once.
 * confirmPrice and sendNewPrice start a SubmitPriceInfoTask, and updatePrice opens the price
 * dialog; unregistered users get the registration dialog instead. The task builds a GET URL in the
 * background and parses the line-based reply into a PriceSubmitResult. On the UI thread,
 * evaluatePriceSubmitResult then shows a toast or dialog and may clear the stored registration
 * flag. The activity must be an LpgMap, since every dialog path casts to it.
 */
package com.lorrovex.lpgfinder.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.dialog.InfoDialog;
import com.lorrovex.lpgfinder.dialog.PriceDialog;
import com.lorrovex.lpgfinder.dialog.RegisterDialog;
import com.lorrovex.lpgfinder.entity.GasStation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

/**
 * This class is used to submit the prices to the server. It handles the requests and the responses to
 * store gas station prices.
 */
public class PriceSubmitter {

	private static final String CNG_CONFIRM_URL = "http://www.fuel-prices.example/app/android/0_2/confirm.php?mode=cng";
	private static final String CNG_UPDATE_URL = "http://www.fuel-prices.example/app/android/0_2/update.php?mode=cng";
	private static final String LPG_CONFIRM_URL = "http://www.fuel-prices.example/app/android/0_2/confirm.php?mode=lpg";
	private static final String LPG_UPDATE_URL = "http://www.fuel-prices.example/app/android/0_2/update.php?mode=lpg";
	/**
	 * Read once at construction; later calls to setRegisteredStateInPreferences change the stored
	 * flag but not this field.
	 */
	private final boolean isRegistered;
	private final String udid;
	private final Activity activity;

	public PriceSubmitter(Activity activity) {
		this.activity = activity;
		final MySharedPreferenceSingleton mySharedPrefSingleton = MySharedPreferenceSingleton.getInstance(activity);
		this.isRegistered = mySharedPrefSingleton.isRegistered();
		// getUdid generates and stores an identifier if none exists yet, so building a submitter
		// is enough to create one.
		this.udid = mySharedPrefSingleton.getUdid();
	}

	/**
	 * Confirms the current price of a gas station
	 *
	 * @param gasStation The gas station to confirm the price of
	 */
	public void confirmPrice(GasStation gasStation) {
		if (isRegistered) {
			new SubmitPriceInfoTask(gasStation).execute();
		} else {
			showNotRegisteredDialog(gasStation, false);
		}
	}

	/**
	 * Parses the HTTP Response
	 *
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private PriceSubmitResult parseHttpResponse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String line;
		// Starts as a generic error with code -1. The code changes only if a result line is
		// parsed, so a reply without one is reported as an error.
		PriceSubmitResult priceSubmitResult = new PriceSubmitResult(
				activity.getString(R.string.error_title),
				activity.getString(R.string.error_updating_price), -1);

		while ((line = br.readLine()) != null) {
			// Lines are scanned for keys, and the text between <string> and </string> is taken.
			// Example line <key>title</key><string>OK</string><key>result</key><string>1</string>:
			// the title becomes "OK".
			if (line.contains("title")) {

				int index_start = line.indexOf("<string>");
				int index_end = line.indexOf("</string>");
				String title = line
						.substring("<string>".length() + index_start, index_end);
				title = Helper.replaceHTMLChars(title);
				priceSubmitResult.setTitle(title);
				// Cutting two characters past the start of </string> removes the tag's opening, so
				// later checks on the same line find the next <string>. In the example the rest is
				// "string><key>result</key><string>1</string>", which gives errorcode 1.
				line = line.substring(index_end + 2);
			}

			if (line.contains("error")) {

				int index_start = line.indexOf("<string>");
				int index_end = line.indexOf("</string>");

				String errormsg;

				// Without a well-ordered tag pair, the whole line becomes the message text.
				if (index_end > index_start) {
					errormsg = line.substring("<string>".length()
							+ index_start, index_end);
				} else {
					errormsg = line;
				}
				errormsg = Helper.replaceHTMLChars(errormsg);
				priceSubmitResult.setText(errormsg);
				line = line.substring(index_end + 2);
			}

			if (line.contains("result")) {

				int index_start = line.indexOf("<string>");
				int index_end = line.indexOf("</string>");

				String result;
				if (index_end > index_start) {
					result = line.substring("<string>".length() + index_start,
							index_end);
					// The parsed integer decides the handling in evaluatePriceSubmitResult:
					// negative, 0, 1 or any other value.
					priceSubmitResult.setErrorcode(Integer.valueOf(result));
				}
			}
		}
		return priceSubmitResult;
	}

	/**
	 * Updates the current gas price
	 *
	 * @param gasStation The gas station to update the prices of
	 */
	public void updatePrice(GasStation gasStation) {
		if (isRegistered) {
			// PriceDialog only receives the station; nothing is sent to the server from here.
			FragmentManager fm = ((LpgMap) activity).getSupportFragmentManager();
			PriceDialog priceDialog = new PriceDialog();
			priceDialog.setGasStation(gasStation);
			priceDialog.show(fm, "PriceDialog");
		} else {
			showNotRegisteredDialog(gasStation, true);
		}
	}

	/**
	 * Sends the entered new price of a gas station to the server
	 *
	 * @param gasStation The gas station to set the entered new price of
	 * @param newPriceS the new price as String
	 * @param msgToAdmin a message for the administrator
	 */
	public void sendNewPrice(GasStation gasStation, String newPriceS, String msgToAdmin) {

		// Runs even if the user is not registered; the task then yields code -2 without any
		// network call.
		new SubmitPriceInfoTask(gasStation, newPriceS, msgToAdmin).execute();
	}

	/**
	 * <code>AsyncTask</code> to submit the price information to the server.
	 */
	private class SubmitPriceInfoTask extends AsyncTask<Void, Void, PriceSubmitResult> {

		private String url;
		private final GasStation gasStation;
		private final String msgToAdmin;
		private final String newPrice;

		/**
		 * Creates a new <code>SubmitPriceInfoTask</code>
		 * 
		 * @param gasStation
		 *            the <code>GasStation</code> with the id for submitting
		 */
		public SubmitPriceInfoTask(GasStation gasStation) {
			this.gasStation = gasStation;
			msgToAdmin = null;
			newPrice = null;
			// Fuel type "CNG" in any case selects the CNG endpoint; every other type, including
			// null, uses LPG.
			if ("CNG".equalsIgnoreCase(gasStation.getFuelType()))
				url = CNG_CONFIRM_URL;
			else
				url = LPG_CONFIRM_URL;
		}
		public SubmitPriceInfoTask(GasStation gasStation, String newPriceS, String msgToAdmin) {

			this.msgToAdmin = msgToAdmin;
			this.newPrice = newPriceS;
			this.gasStation = gasStation;

			if ("CNG".equalsIgnoreCase(gasStation.getFuelType()))
				url = CNG_UPDATE_URL;
			else
				url = LPG_UPDATE_URL;

		}


		@Override
		protected PriceSubmitResult doInBackground(Void... params) {
			PriceSubmitResult priceSubmitResult;
			// Runs off the UI thread, so only activity.getString is used here; all views are shown
			// in onPostExecute.
			if (isRegistered) {
				HttpClient myHttpClient = new DefaultHttpClient();
				try {

					// Appends to the url field, so a task must run only once, which AsyncTask
					// enforces. For a confirmation newPrice is null, and String.valueOf sends the
					// text "null" as the price. The identifier is sent only as its MD5 hex.
					url = url + "&tanke=" + gasStation.getId() + "&udid="
							+ Helper.md5Hash(udid) + "&preis=" + URLEncoder.encode(String.valueOf(newPrice), "UTF-8");
					if ((msgToAdmin != null) && (msgToAdmin.length() > 0)) {
						url += "&nada=" + URLEncoder.encode(msgToAdmin, "UTF-8");
					}

					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = myHttpClient.execute(httpGet);
					priceSubmitResult = parseHttpResponse(httpResponse.getEntity().getContent());

				} catch (IllegalStateException e) {
					e.printStackTrace();
					// Each caught exception maps to its own negative code, -3 to -7, with the
					// generic error text, so the toast tells failures apart.
					priceSubmitResult = new PriceSubmitResult(
							activity.getString(R.string.error_title),
							activity.getString(R.string.error_updating_price), -3);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					priceSubmitResult = new PriceSubmitResult(
							activity.getString(R.string.error_title),
							activity.getString(R.string.error_updating_price), -4);
				} catch (SAXException e) {
					e.printStackTrace();
					priceSubmitResult = new PriceSubmitResult(
							activity.getString(R.string.error_title),
							activity.getString(R.string.error_updating_price), -5);
				} catch (IOException e) {
					e.printStackTrace();
					priceSubmitResult = new PriceSubmitResult(
							activity.getString(R.string.error_title),
							activity.getString(R.string.error_updating_price), -6);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					priceSubmitResult = new PriceSubmitResult(
							activity.getString(R.string.error_title),
							activity.getString(R.string.error_updating_price), -7);
				} finally {
					// Runs on success and failure alike, releasing the client's connections.
					myHttpClient.getConnectionManager().shutdown();
				}
			}
			else {
				// Reached when registration was false at construction, for example through
				// sendNewPrice.
				priceSubmitResult = new PriceSubmitResult(
						activity.getString(R.string.error_title),
						activity.getString(R.string.error_not_registered), -2);
			}
			return priceSubmitResult;
		}

		@Override
		protected void onPostExecute(PriceSubmitResult result) {
			// Runs on the UI thread, so the toast and dialogs can be shown.
			evaluatePriceSubmitResult(result);
		}
	}

	private void evaluatePriceSubmitResult(PriceSubmitResult pr) {
		switch (pr.getErrorcode()) {
			/* Errorcode */
			case -7: /* NoSuchAlgorithmException */
			case -6: /* IOException */
			case -5: /* SAXException */
			case -4: /* ParserConfigurationException */
			case -3: /* IllegalStateException */
			case -2: /* Not registered */
			case -1: /* Others or unknown error */
				// Every negative code shows a toast such as "<text> (Errorcode: -6)" and clears
				// the stored registration, so the next submitter built offers registration instead
				// of sending.
				showUpdateErrorToast(pr.getText() + " (Errorcode: " + pr.getErrorcode() + ")");
				setRegisteredStateInPreferences(false);
				break;
			case 0:
				// Code 0 shows the server's title and text, then also clears the registration
				// flag; code 1 and any other code only show the dialog.
				showInfoDialog(pr.getTitle(), pr.getText());
				setRegisteredStateInPreferences(false);
				break;
			case 1:
				showInfoDialog(pr.getTitle(), pr.getText());
				break;
			default:
				showInfoDialog(pr.getTitle(), pr.getText());

		}
	}

	/**
	 * Shows a dialog informing that the gas price can only be updated by
	 * registered users and asks to register.
	 *
	 * @param gasStation The gas station to update the price of
	 * @param updatePrice true if this dialog has been opened to update the gas price, false otherwise
	 */
	private void showNotRegisteredDialog(GasStation gasStation, boolean updatePrice) {
		FragmentManager fm = ((LpgMap) activity).getSupportFragmentManager();
		RegisterDialog registerDialog = new RegisterDialog();
		registerDialog.setGasStation(gasStation);
		registerDialog.setUpdatePrice(updatePrice);
		registerDialog.setUdid(udid);
		registerDialog.show(fm, "RegisterDialog");
	}

	/**
	 * Shows an Toast with the given message, indicating an error.
	 *
	 * @param text The text of the toast
	 */
	private void showUpdateErrorToast(String text) {
		Toast error = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Shows a dialog with the given title and text.
	 *
	 * @param title The title of the dialog
	 * @param description The description of the dialog
	 */
	private void showInfoDialog(String title, String description) {
		FragmentManager fm = ((LpgMap) activity).getSupportFragmentManager();
		InfoDialog infoDialog = new InfoDialog();
		infoDialog.setTitle(title);
		infoDialog.setText(description);
		infoDialog.show(fm, "InfoDialog");
	}

	/**
	 * Sets the given status to the SharedPreferences.
	 *
	 * @param registeredState the state of the user's registration
	 */
	public void setRegisteredStateInPreferences(boolean registeredState) {
		MySharedPreferenceSingleton.getInstance(activity).setRegistered(registeredState);
	}

}
