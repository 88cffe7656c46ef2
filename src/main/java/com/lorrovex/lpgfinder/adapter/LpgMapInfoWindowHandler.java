/*
 * Supplies the info-window content and click handling for gas-station markers on the map. Both
 * callbacks find the station behind a marker through the LpgMap's result entity. getInfoContents
 * fills a freshly inflated balloon with the station's name, address, price, date, quality and
 * opening times. onInfoWindowClick opens a ListViewDialog for the same station, with the map's
 * database helper and current location. A marker with no matching station gets an unfilled balloon
 * and no dialog.
 */
package com.lorrovex.lpgfinder.adapter;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.app.LpgCngApp;
import com.lorrovex.lpgfinder.db.DatabaseHelper;
import com.lorrovex.lpgfinder.dialog.ListViewDialog;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.Helper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class LpgMapInfoWindowHandler implements
		GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
	
	private LpgMap lpgMap;
	private LpgCngApp app;

	public LpgMapInfoWindowHandler(LpgMap lpgMap) {
		this.lpgMap = lpgMap;
		this.app = lpgMap.getLpgCngApp();
	}
	

	@Override
	public View getInfoContents(Marker marker) {
		// A new view is inflated on every call, so hidden lines never carry over and only the GONE
		// cases need setting. It is inflated without a parent because it is not attached to a
		// hierarchy here.
		View v = ((LayoutInflater) app.getSystemService(LpgCngApp.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.balloon_map_overlay, null);

		TextView title = (TextView) v
				.findViewById(R.id.balloon_item_title);
		TextView snippet = (TextView) v
				.findViewById(R.id.balloon_item_snippet);
		TextView price = (TextView) v
				.findViewById(R.id.balloon_item_price_snippet);
		TextView date = (TextView) v
				.findViewById(R.id.balloon_item_date_snippet);
		TextView quality = (TextView) v
				.findViewById(R.id.balloon_item_quality_snippet);
		TextView openingTimes = (TextView) v
				.findViewById(R.id.balloon_item_opening_times_snippet);

		final GasStation gasStation = lpgMap.getResultEntity()
				.getStationForMarker(marker);
		
		if (gasStation != null) {
			title.setText(gasStation.getName());

			// Street and city go on separate lines of one text view.
			snippet.setText(gasStation.getStreet() + "\n"
					+ gasStation.getCity());
			// Unlike the list card, a price of 0.0 is printed as is here rather than blanked.
			price.setText(gasStation.getPrice()
					+ Helper.currencyStringToSymbolOrEmpty(gasStation
							.getCurrency()));

			// The date is wrapped in parentheses after a leading space and is shown even when it
			// is the all-zero placeholder.
			date.setText(" (" + gasStation.getStand() + ")");

			if (gasStation.getQuality() == null
					|| gasStation.getQuality().equals("")) {

				quality.setVisibility(View.GONE);

			} else {
				// LPG stations get the LPG-specific quality label; every other fuel type, CNG
				// included, uses the generic label.
				if (gasStation.getFuelType().equalsIgnoreCase("LPG")) {
					quality.setText(lpgMap.getString(R.string.quality_lpg) + ": "
							+ gasStation.getQuality());
				} else {
					quality.setText(lpgMap.getString(R.string.quality) + ": "
							+ gasStation.getQuality());
				}
			}
			if (gasStation.getOpen() != null && gasStation.getOpen().length() > 0) {
				openingTimes.setText(gasStation.getOpen());
			} else {
				openingTimes.setVisibility(View.GONE);
			}

		}

		return v;

	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map draw its default window frame and call getInfoContents for
		// the inside.
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		final GasStation gasStation = lpgMap.getResultEntity()
				.getStationForMarker(marker);
		if (gasStation != null) {
			// The dialog gets no list row view, only the station, the map's database helper and
			// the current location, and is shown through the map's support fragment manager.
			DatabaseHelper helper = lpgMap.getHelper();
			FragmentManager fm = lpgMap.getSupportFragmentManager();
			ListViewDialog listViewDialog = new ListViewDialog();
			listViewDialog.setContext(lpgMap);
			listViewDialog.setView(null);
			listViewDialog.setGasStation(gasStation);
			listViewDialog.setDatabaseHelper(helper);
			listViewDialog.setLocation(lpgMap.getMyLocation());
			listViewDialog.show(fm, "listViewDialog");
		}

	}

}
