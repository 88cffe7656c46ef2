/*
 * Stand-in for Google Play services, which no registry serves: a device service and a map
 * renderer. It has only the members this app calls, plus what a run needs to look at or fire.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Fused location handed on to the platform's LocationManager and its enabled providers. */
public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest of the providers' last known locations, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		// Takes whichever provider's last known fix is newest by time, where Play services returns
		// its own fused location.
		LocationManager lm = locationManager(client);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager lm = locationManager(client);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		removeLocationUpdates(client, listener);
		listeners.put(listener, platformListener);
		for (String provider : lm.getProviders(true)) {
			// Only the request's interval is used; its priority and fastest interval are ignored,
			// and nothing is returned, where Play services gives back a PendingResult.
			lm.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager(client).removeUpdates(platformListener);
		}
	}
}
