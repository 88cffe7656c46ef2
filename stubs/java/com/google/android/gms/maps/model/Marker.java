/*
 * Stand-in for Google Play services, which no registry serves: a device service and a map
 * renderer. It has only the members this app calls, plus what a run needs to look at or fire.
 */
package com.google.android.gms.maps.model;

/** A marker on the map, made from its options. */
public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		// Shares the options object, so changing it after addMarker changes this marker, unlike
		// the library, which copies them.
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}
}
