/*
 * Defines the application class, which holds a private ResultEntity field, two station-query URLs
 * and a set of string constants. The URLs differ only in their mode value (cng or lpg), and each
 * constant's value equals its own name.
 */
package com.lorrovex.lpgfinder.app;

import android.app.Application;

import com.lorrovex.lpgfinder.entity.ResultEntity;

public class LpgCngApp extends Application {
	/**
	 * Query URL for CNG stations; it matches LPG_URL except for the mode parameter.
	 */
	public static final String CNG_URL = "http://www.stationdata.example/app/android/0_2/geo.php?mode=cng";

	public static final String LPG_URL = "http://www.stationdata.example/app/android/0_2/geo.php?mode=lpg";
	
	private ResultEntity resultEntity;	
		
	/**
	 * Each key below is a plain string identical to its constant name, so renaming a value changes
	 * the stored or looked-up key.
	 */
	public static final String SEARCH_ON_STARTUP = "SEARCH_ON_STARTUP";	
	public static final String UDID = "UDID";	
	public static final String REGISTERED = "REGISTERED";	
	public static final String SEARCH_DAILY_STATIONS = "SEARCH_DAILY_STATIONS";
	public static final String SEARCH_24H_STATIONS = "SEARCH_24H_STATIONS";
	public static final String SEARCH_ROZ_STATIONS = "SEARCH_ROZ_STATIONS";
	public static final String SHOW_TRAFFIC_INFORMATION = "SHOW_TRAFFIC_INFORMATION";	
	public static final String NAVIGATION_APP = "NAVIGATION_APP";	
	public static final String FUEL_TYPE = "FUEL_TYPE";
	public static final String IS_LPG_TYPE = "IS_LPG_TYPE";
	public static final String SUBMIT_STATS = "SUBMIT_STATS";
	public static final String IGNORE_DEFECT_STATIONS = "IGNORE_DEFECT_STATIONS";
	public static final String NETWORK_PROVIDER_WARNING = "NETWORK_PROVIDER_WARNING";
	public static final String FIRST_START = "FIRST_START";
	public static final String LAST_LATITUDE = "LAST_LATITUDE";
	public static final String LAST_LONGITUDE = "LAST_LONGITUDE";
	public static final String LAST_ZOOM = "LAST_ZOOM";
	

		
}
