/*
 * Exposes the custom maps-receive permission name as a compile-time string constant.
 */
package com.lorrovex.lpgfinder.activity;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.lorrovex.lpgfinder.activity.permission.MAPS_RECEIVE";
	}
}
