/*
 * Static, stateless utilities: currency codes to symbols, launching an external navigation app
 * toward a station, hex MD5 hashing, building a short random ID and replacing a few numeric HTML
 * entities. The public navigateToStation picks an intent by the stored app name. Only its
 * exact-name branch goes through the private overload, and every branch ends in startActivity.
 */
package com.lorrovex.lpgfinder.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrovex.lpgfinder.entity.GasStation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Simple helper class with some useful functions
 *
 */
public class Helper {

	/**
	 * Codes other than EUR and GBP, including null, come back unchanged, so "USD" yields "USD".
	 */
	public static String currencyStringToSymbol(String currency) {
		if ("EUR".equals(currency)) {
			return "€";
		} else if ("GBP".equals(currency)) {
			return "£";
		} else {
			return currency;
		}
	}
	/**
	 * Same mapping as above, except that unknown codes and null give an empty string instead of
	 * the code.
	 */
	public static String currencyStringToSymbolOrEmpty(String currency) {
		if ("EUR".equals(currency)) {
			return "€";
		} else if ("GBP".equals(currency)) {
			return "£";
		} else {
			return "";
		}
	}

	private static void navigateToStation(Context context, GasStation selectedStation, boolean byAddress) {
		String locationString;
		// true navigates by address, false by coordinates
		if (byAddress) {
			// Address mode URI-encodes "street ,city" after removing every "D-" from the city; the
			// coordinates mode below is not encoded.
			locationString = Uri.encode(selectedStation.getStreet() + " ," + selectedStation.getCity().replaceAll("D-", ""));
		}
		else {
			locationString = selectedStation.getLat() + " ," + selectedStation.getLon();
		}

		String navString = "google.navigation:q=" + locationString;

		Intent navigation = new Intent(Intent.ACTION_VIEW,
				Uri.parse(navString));
		// The flag is needed because context may be a non-Activity context, and starting an
		// activity from one without a new task fails.
		navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(navigation);
	}

	public static void navigateToStation(Context context, GasStation selectedStation, String navigationApp) {
		// Only this exact, case-sensitive name uses the coordinates overload. The later branches
		// lower-case the name and match prefixes. A name that matches none, such as the empty
		// default from preferences, launches nothing, and a null name throws here.
		if (navigationApp.equals("Google Navigation")) {
				navigateToStation(context, selectedStation, false);
		} else if (navigationApp.toLowerCase(Locale.getDefault()).startsWith("navigon")) {
			Intent navigonIntent = new Intent(
					"android.intent.action.navigon.START_PUBLIC");
			navigonIntent.putExtra("free_text_address", selectedStation.getStreet()
					+ ", " + selectedStation.getCity().replaceAll("D-", ""));
			context.startActivity(navigonIntent);
		} else if (navigationApp.toLowerCase(Locale.getDefault()).startsWith("sygic")) {
			// Create URI
			String url = "http://com.sygic.aura" + "/coordinate|"
					+ selectedStation.getLon() + "|" + selectedStation.getLat() + "|drive";
			// URL like:
			// http://com.sygic.aura/coordinate|<longitude>|<latitude>|<action>
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);

		} else if (navigationApp.toLowerCase(Locale.getDefault()).startsWith("waze")) {
			String url = "waze://?q="
					+ Uri.encode(selectedStation.getStreet() + ", " + selectedStation.getCity().replaceAll("D-", ""));
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);

		} else if (navigationApp.toLowerCase(Locale.getDefault()).startsWith("navigator")) {
			// Create URI

			String url = "geo:"
					+ selectedStation.getLat() + "," + selectedStation.getLon() + "?q="
					+ Uri.encode(selectedStation.getStreet() + " ," + selectedStation.getCity());

			// geo: URI with the coordinates plus an encoded address query; unlike the other
			// address branches, the city keeps any "D-".
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);

		} else if (navigationApp.toLowerCase(Locale.getDefault()).equalsIgnoreCase("go")
                || navigationApp.toLowerCase(Locale.getDefault()).startsWith("tomtom")) {
			// Create URI

			String url = "geo:"
					+ selectedStation.getLat() + "," + selectedStation.getLon() + "?q="
					+ Uri.encode(selectedStation.getStreet() + " ," + selectedStation.getCity());

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);

		}
	}

	public static String md5Hash(String stringToHash)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");

		md.update(stringToHash.getBytes());
		byte[] hash = md.digest();

		// convert the bytes to hex format
		StringBuilder hexString = new StringBuilder();

		for (byte aHash : hash) {
			// Masking with 0xff turns a signed byte such as -1 into 255 ("ff"). Single digits get
			// a leading zero, so 0x0a becomes "0a" and the result is always 32 hex characters.
			String hex = Integer.toHexString(0xff & aHash);
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}
		return hexString.toString();
	}

	/**
	 * Generates a random ID used to identify the user at the server.
	 * 
	 * @return 3 upper-case characters, a dash and 13 more characters of a random UUID
	 */
	public static String generateRandomUUID() {
		// Example: "abcdef01-2345-6789-abcd-ef0123456789" gives "ABC" + "-" + "EF01-2345-678",
		// i.e. "ABC-EF01-2345-678". The character at index 3 is dropped, and the result is always
		// 17 characters.
		String str = UUID.randomUUID().toString();
		str = str.substring(0, 3).toUpperCase(Locale.getDefault()) + "-"
				+ str.substring(4, 17).toUpperCase(Locale.getDefault());
		return str;
	}

	public static String replaceHTMLChars(String text) {

		// replaceAll takes a regex, but these entity strings contain no special characters, so
		// each matches literally.
		text = text.replaceAll("&#228;", "ä");
		text = text.replaceAll("&#252;", "ü");
		text = text.replaceAll("&#39;", "'");

		return text;
	}

}
