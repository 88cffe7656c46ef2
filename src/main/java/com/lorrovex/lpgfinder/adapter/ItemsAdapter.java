/*
 * Binds an array of gas stations to list rows, one card per station, showing address, distance,
 * price, date, rank marker and amenity icons. Rows are inflated once by initRow, which stores a
 * ViewHolder in the row's tag, and are reused on later getView calls, so every bind must set each
 * view's state again. The favourite toggle reads from and writes to the given DAO on each bind and
 * click, so favourites live in the database rather than in the adapter.
 */
package com.lorrovex.lpgfinder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.Helper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ItemsAdapter extends ArrayAdapter<GasStation> {
	/**
	 * The same array passed to the superclass; getView and the click listener index it directly by
	 * position.
	 */
	private final GasStation[] items;
	private final Dao<GasStation, Integer> favouriteDao;

	public ItemsAdapter(Context context, int textViewResourceId,
			GasStation[] objects, Dao<GasStation, Integer> favouriteDao) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.favouriteDao = favouriteDao;
	}

	/**
	 * Caches the card's child views so findViewById runs once per inflated row instead of once per
	 * bind.
	 */
	class ViewHolder {
		ToggleButton favButton;
		TextView name;
		TextView street;
		TextView city;
		TextView openingTimes;
		ImageView ecmaestro;
		ImageView moso;
		ImageView h24;
		ImageView kuka;
		ImageView roz;
		ImageView marker;
		TextView price;
		TextView date;
		TextView id;
		TextView distance;
		TextView quality;

		ViewHolder(View base) {
			this.favButton = (ToggleButton) base
					.findViewById(R.id.favorite_button);
			this.name = (TextView) base.findViewById(R.id.detailsFirstLine);
			this.street = (TextView) base.findViewById(R.id.detailsSecondLine);
			this.city = (TextView) base.findViewById(R.id.detailsThirdLine);
			this.openingTimes = (TextView) base
					.findViewById(R.id.detailsFourthLine);
			this.ecmaestro = (ImageView) base.findViewById(R.id.ecMaestroImage);
			this.moso = (ImageView) base.findViewById(R.id.mosoImage);
			this.h24 = (ImageView) base.findViewById(R.id.hours24image);
			this.kuka = (ImageView) base.findViewById(R.id.kukaimage);
			this.roz = (ImageView) base.findViewById(R.id.roz95image);
			this.marker = (ImageView) base.findViewById(R.id.list_marker_icon);
			this.price = (TextView) base.findViewById(R.id.priceText);
			this.date = (TextView) base.findViewById(R.id.dateText);
			this.id = (TextView) base.findViewById(R.id.lpgIdText);
			this.distance = (TextView) base.findViewById(R.id.distanceText);
			this.quality = (TextView) base.findViewById(R.id.detailsQualityLine);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A null convertView means the list has no recycled row to offer, so a new row is inflated
		// along with its holder.
		if (row == null) {
			row = initRow(parent);
		}

		final GasStation lpg = items[position];

		ViewHolder holder = (ViewHolder) row.getTag();

		// A null entry leaves the row showing whatever the recycled view last held.
		if (lpg == null) {
			return row;
		}

		try {
			// Favourite state is read from the database on each bind; if the query fails the
			// toggle shows no favourite.
			if (this.favouriteDao.idExists(lpg.getId())) {
				holder.favButton.setChecked(true);
			} else {
				holder.favButton.setChecked(false);
			}
		} catch (SQLException e) {
			holder.favButton.setChecked(false);
			e.printStackTrace();
		}

		// A new listener is set on each bind because a recycled toggle still carries the listener
		// for the position it showed before.
		holder.favButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToggleButton btn = (ToggleButton) v;

				try {
					// By the time onClick runs, the toggle already shows its new state, so checked
					// means add to favourites and unchecked means remove.
					if (btn.isChecked()) {
						ItemsAdapter.this.favouriteDao
								.createIfNotExists(ItemsAdapter.this.items[position]);
					} else {
						ItemsAdapter.this.favouriteDao
								.delete(ItemsAdapter.this.items[position]);
					}
				} catch (SQLException e) {
					// Nothing was stored, so the toggle flips back.
					btn.setChecked(!btn.isChecked());
					e.printStackTrace();
				}
			}

		});

		holder.name.setText(lpg.getName());
		holder.street.setText(lpg.getStreet());
		holder.city.setText(lpg.getCity());
		holder.distance.setText(lpg.getCurrentDistance() + " km");

		if (lpg.getOpen() != null || !"".equals(lpg.getOpen())) {
			holder.openingTimes.setText(lpg.getOpen());
		}

		// Ranks 0, 1 and 2 select the low, medium and high markers; any other rank keeps whatever
		// icon the recycled row had.
		if (lpg.getCalculatedRank() == 0) {
			holder.marker.setImageResource(R.drawable.marker_low);
		}
		if (lpg.getCalculatedRank() == 1) {
			holder.marker.setImageResource(R.drawable.marker_med);
		}
		if (lpg.getCalculatedRank() == 2) {
			holder.marker.setImageResource(R.drawable.marker_high);
		}

		// A price of 0.0 is treated as unknown and shown blank. Otherwise 0.65, for example,
		// prints as "0.65" followed by whatever Helper.currencyStringToSymbolOrEmpty returns for
		// the currency.
		if (lpg.getPrice() != 0.0) {
			holder.price.setText(String.valueOf(lpg.getPrice())
					+ Helper.currencyStringToSymbolOrEmpty(lpg.getCurrency()));
		} else {
			holder.price.setText("");
		}

		// The all-zero date string marks a missing date and is blanked.
		if ("00.00.0000".equals(lpg.getStand())) {
			holder.date.setText("");
		} else {
			holder.date.setText(lpg.getStand());
		}

		if (lpg.isBenz()) {
			holder.roz.setVisibility(View.VISIBLE);
		} else {
			holder.roz.setVisibility(View.GONE);
		}

		if (lpg.isEC()) {
			holder.ecmaestro.setVisibility(View.VISIBLE);
		} else {
			holder.ecmaestro.setVisibility(View.GONE);
		}

		if (lpg.isD7()) {
			holder.moso.setVisibility(View.VISIBLE);
		} else {
			holder.moso.setVisibility(View.GONE);
		}

		if (lpg.isIs24HoursOpen()) {
			holder.h24.setVisibility(View.VISIBLE);
		} else {
			holder.h24.setVisibility(View.GONE);
		}

		if (lpg.isKuka()) {
			holder.kuka.setVisibility(View.VISIBLE);
		} else {
			holder.kuka.setVisibility(View.GONE);
		}

		// The quality line appears only for stations whose fuel type is CNG, compared
		// case-insensitively, and whose quality is non-empty.
		if (lpg.getQuality() == null || lpg.getQuality().equals("")
				|| !lpg.getFuelType().equalsIgnoreCase("cng")) {

			holder.quality.setVisibility(View.GONE);
		} else {
			holder.quality.setText("Q: " + lpg.getQuality());
			// recycled rows may have hidden the quality line
			holder.quality.setVisibility(View.VISIBLE);
		}

		holder.id.setText("" + lpg.getId());

		return row;
	}

	/**
	 * Passes the parent so the card gets layout params, but does not attach it, because the list
	 * attaches rows itself. The new row is tagged with a fresh ViewHolder.
	 */
	private View initRow(ViewGroup parent) {
		View row;
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = mInflater.inflate(R.layout.listview_item_card, parent, false);
		ViewHolder viewHolder = new ViewHolder(row);
		row.setTag(viewHolder);
		return row;
	}
}
