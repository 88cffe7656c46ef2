/*
 * Shows a Google map inside the hosting LpgMap activity. onStart fetches the map, sets the
 * info-window handler and traffic layer, and adds a long-press that asks the activity to search at
 * the pressed point. Location updates go through centerMapAndDoFirstSearch, which centers the
 * camera and, once per view, may start the startup search. placeMarkerOnMap draws one marker per
 * station, picking its icon from the station's rank and from whether its id is in the favourites
 * table. The last position is kept in shared preferences and the last zoom in a field, and
 * onResume restores the camera from both. setFavDao must be called before any marker is placed.
 */
package com.lorrovex.lpgfinder.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.adapter.LpgMapInfoWindowHandler;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * @class LpgMapFragment
 * @brief Fragment with the map, placing the markers on it, controlling the camera and so on
 */
public class LpgMapFragment extends SupportMapFragment {

	/**
	 * Hosting activity, cast in onCreateView; it runs the startup search.
	 */
	private LpgMap lpgMap;
	/**
	 * Null until onStart or placeMarkerOnMap finds the map. The guarded methods do nothing while
	 * it is null, but the getCurrent* getters require it to be set.
	 */
	private GoogleMap mMap;

	private static final String TAG = LpgMapFragment.class.getName();

	private MySharedPreferenceSingleton sharedPref;

	/**
	 * True from view creation (or setFragmentStart(true)) until the first non-null location is
	 * handled, so the startup search happens once per view.
	 */
	private boolean fragmentStart;
	/**
	 * Favourite stations, looked up by station id only to choose the marker icon.
	 */
	private Dao<GasStation, Integer> favouriteDao;

	/**
	 * Zoom restored in onResume; it stays 1 until setLastZoom is called, and it is never
	 * persisted.
	 */
	private float lastZoom = 1;


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Re-armed on every view creation, so each new view may run one startup search.
		fragmentStart = true;
		lpgMap = (LpgMap) getActivity();

		sharedPref = MySharedPreferenceSingleton.getInstance(getActivity());

		return v;
	}

	public void onStart() {
		super.onStart();

		// Looks up the map fragment by R.id.lpgmap through the activity's fragment manager. If
		// getMap returns null, the method toasts and returns, so no listeners are attached.
		mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.lpgmap)).getMap();

		if (mMap == null) {
			Toast.makeText(getActivity(), "Map not setup", Toast.LENGTH_SHORT).show();
			return;
		}

		mMap.setMyLocationEnabled(true);

		LpgMapInfoWindowHandler lpgMapInfoWindowHandler = new LpgMapInfoWindowHandler((LpgMap) getActivity());
		mMap.setInfoWindowAdapter(lpgMapInfoWindowHandler);

		mMap.setTrafficEnabled(sharedPref.isShowTrafficInformation());

		mMap.setOnInfoWindowClickListener(lpgMapInfoWindowHandler);

		mMap.setMyLocationEnabled(true);

		// A long press searches at the pressed coordinates, whether or not the first search has
		// happened.
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {

				Toast.makeText(getActivity(),getString(R.string.searching_here), Toast.LENGTH_SHORT).show();
				((LpgMap)getActivity()).searchForStations(latLng.latitude,latLng.longitude);

			}
		});


	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMap != null) {
			mMap.setTrafficEnabled(sharedPref.isShowTrafficInformation());
			// Moves the camera back to the position saved in preferences, at the zoom kept in
			// memory.
			setCurrentPosition(getLastLatitude(), getLastLongitude(), lastZoom);
		}
	}

	public void clearOverlays() {
		if(mMap != null) {
			Log.d(TAG, "Clearing location overlays");
			// Removes every marker and overlay added to the map.
			mMap.clear();
		}

	}

	/**
	 * Ignores null locations, and all locations while there is no map; every other location
	 * centers the map at zoom 11. Only the first one (per view, or after setFragmentStart(true))
	 * may search, and only if search-on-startup is enabled.
	 */
	public void centerMapAndDoFirstSearch(Location location) {
		if (location != null && mMap != null) {
			// Always uses zoom 11, ignoring lastZoom.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 11));
			if (fragmentStart) {
				if (sharedPref.isSearchOnStartup()) {
					lpgMap.searchForStations(location.getLatitude(),
						location.getLongitude());
				}
				// Cleared even when startup search is off, so later locations only center the map.
				fragmentStart = false;
			}
		}
	}

	public void centerMap(double lat, double lon) {
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 11));
		}
	}

	private void setCurrentPosition(double latitude, double longitude, float zoom) {
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
		}
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	public Marker placeMarkerOnMap(GasStation gasStation) {

		// Fetches the map lazily in case markers are placed before onStart has run.
		if(mMap==null) {
			mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.lpgmap)).getMap();
		}

		MarkerOptions markerOptions;
		Marker marker;

		LatLng latLng = new LatLng(gasStation.getLat(),gasStation.getLon());

		// If the lookup fails, the trace is printed and the station gets the non-favourite icon.
		boolean contains = false;
		try {
			contains = favouriteDao.idExists(gasStation.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The snippet puts street and city on two lines, e.g. "Main St\nSpringfield".
		markerOptions = new MarkerOptions().
				position(latLng).
				title(gasStation.getName()).
				snippet(gasStation.getStreet() + "\n" + gasStation.getCity());

		// Rank 0 gives the low icon and rank 2 the high icon; any other value, e.g. 1 or 5, falls
		// to the medium icon.
		if (gasStation.getCalculatedRank() == 0) {
			if(contains) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.favoriteicon_low));
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_low));
			}
			marker = mMap.addMarker(markerOptions);
		} else if (gasStation.getCalculatedRank() == 2) {
			if(contains) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.favoriteicon_high));
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_high));
			}
			marker = mMap.addMarker(markerOptions);
		} else {
			if(contains) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.favoriteicon_medium));
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_med));
			}
			marker = mMap.addMarker(markerOptions);
		}


		return marker;
	}

	public void setFragmentStart(boolean fragmentStart) {
		this.fragmentStart = fragmentStart;
	}

	/**
	 * Returns the camera target, not the user's location, and needs mMap to be set.
	 */
	public double getCurrentLatitude() {
		return mMap.getCameraPosition().target.latitude;
	}

	public double getCurrentLongitude() {
		return mMap.getCameraPosition().target.longitude;
	}

	/**
	 * Written to shared preferences, so onResume can read it back after the fragment is rebuilt.
	 */
	public void setLastLatitude(double lastLatitude) {
		sharedPref.setLastLatitude(lastLatitude);
	}

	public void setLastLongitude(double lastLongitude) {
		sharedPref.setLastLongitude(lastLongitude);
	}

	public double getLastLongitude() {
		return sharedPref.getLastLongitude();
	}

	public double getLastLatitude() {
		return sharedPref.getLastLatitude();
	}

	public void setLastZoom(float zoom) {
		lastZoom = zoom;
	}

	public float getCurrentZoom() {
		return mMap.getCameraPosition().zoom;
	}

	public void setTrafficInfo(boolean showTrafficInformation) {
		if (mMap != null) {
			mMap.setTrafficEnabled(showTrafficInformation);
		}
	}

	/**
	 * Null when there is no map, and also when the map has no location fix yet.
	 */
	public Location getMyPosition() {
		return mMap != null ? mMap.getMyLocation() : null;
	}

	public void setFavDao(Dao<GasStation, Integer> favouriteDao){
		this.favouriteDao = favouriteDao;
	}
	public boolean isFragmentStart() {
		return fragmentStart;
	}
}
