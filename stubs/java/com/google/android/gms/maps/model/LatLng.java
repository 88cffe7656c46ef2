/*
 * Stand-in for Google Play services, which no registry serves: a device service and a map
 * renderer. It has only the members this app calls, plus what a run needs to look at or fire.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Stored as given, where the library clamps latitude to ±90 and wraps longitude into −180
		// to 180.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
