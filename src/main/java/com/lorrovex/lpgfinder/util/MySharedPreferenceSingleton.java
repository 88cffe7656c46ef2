/*
 * Lazily created single instance that wraps the private preferences file named by PREF_NAME and
 * gives a typed getter and setter per key. Setters write with apply(), which updates the in-memory
 * values at once and persists in the background. The identifier and coordinates need more than a
 * plain read: the identifier is generated on first read and reported to BackupManager, and
 * coordinates are stored as integer millionths of a degree. One flag is read from the default
 * preferences instead.
 */
package com.lorrovex.lpgfinder.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper con some getters and setters for getting and storing various values in SharedPreferences
 */
public class MySharedPreferenceSingleton {
    public static final String PREF_NAME = "LPGPref";

    private static final String UDID = "UDID";

    private static final String SUBMIT_STATS = "SUBMIT_STATS";
    private static final String SEARCH_ROZ_STATIONS = "SEARCH_ROZ_STATIONS";
    private static final String SEARCH_24H_STATIONS = "SEARCH_24H_STATIONS";
    private static final String REGISTERED = "REGISTERED";
    private static final String SEARCH_ON_STARTUP = "SEARCH_ON_STARTUP";
    private static final String SEARCH_DAILY_STATIONS = "SEARCH_DAILY_STATIONS";
    private static final String IS_LPG_TYPE = "IS_LPG_TYPE";
    private static final String LAST_LATITUDE = "LAST_LATITUDE";
    private static final String LAST_LONGITUDE = "LAST_LONGITUDE";
    private static final String LAST_ZOOM = "LAST_ZOOM";
    private static final String STARTEDCOUNT = "STARTEDCOUNT";
    private static final String NETWORK_PROVIDER_WARNING = "NETWORK_PROVIDER_WARNING";
    private static final String NAVIGATION_APP = "NAVIGATION_APP";
    private static final String SHOW_TRAFFIC_INFORMATION = "SHOW_TRAFFIC_INFORMATION";
    private static final String IGNORE_DEFECT_STATIONS = "IGNORE_DEFECT_STATIONS";

    private static MySharedPreferenceSingleton mySharedPreferenceSingleton;

    private SharedPreferences shPref;
    private Context context;

    /**
     * Only reached through getInstance, which passes the application context, so the instance
     * never holds an Activity.
     */
    private MySharedPreferenceSingleton(Context context) {
        shPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.context = context;

    }

    public static MySharedPreferenceSingleton getInstance(Context context) {

        // The first caller's context fixes the instance for the process; contexts passed later are
        // ignored.
        if (mySharedPreferenceSingleton == null) {
            mySharedPreferenceSingleton = new MySharedPreferenceSingleton(context.getApplicationContext());
        }

        return mySharedPreferenceSingleton;
    }

    public boolean isShowTrafficInformation() {
        return shPref.getBoolean(SHOW_TRAFFIC_INFORMATION, false);
    }

    public void setShowTrafficInformation(boolean showTrafficInformation) {
        shPref.edit().putBoolean(SHOW_TRAFFIC_INFORMATION, showTrafficInformation).apply();
    }

    public boolean isSearchDailyStations() {
        return shPref.getBoolean(SEARCH_DAILY_STATIONS, false);
    }

    public void setSearchDailyStations(boolean searchDailyStations) {
        shPref.edit().putBoolean(SEARCH_DAILY_STATIONS, searchDailyStations).apply();
    }

    /**
     * Defaults to true when unset, as do isSubmitStats and isIgnoreDefectStations; the other flags
     * default to false.
     */
    public boolean isLpgType() {
        return shPref.getBoolean(IS_LPG_TYPE, true);
    }

    public void setLpgType(boolean lpgType) {
        shPref.edit().putBoolean(IS_LPG_TYPE, lpgType).apply();
    }

    public boolean isSearchOnStartup() {
        return shPref.getBoolean(SEARCH_ON_STARTUP, false);
    }

    public void setSearchOnStartup(boolean searchOnStartup) {
        shPref.edit().putBoolean(SEARCH_ON_STARTUP, searchOnStartup).apply();
    }

    public boolean isRegisteredV1User() {
        // read from the default preferences, not from PREF_NAME
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("registered_user", false);
    }

    public double getLastLatitude() {
        // The unset default 52372068 reads back as 52.372068; the longitude default 9735686 gives
        // 9.735686.
        int latInt = shPref.getInt(LAST_LATITUDE, 52372068);
        return latInt / 1E6;
    }

    public double getLastLongitude() {
        int lonInt = shPref.getInt(LAST_LONGITUDE, 9735686);
        return lonInt / 1E6;
    }

    public void setLastLatitude(double lastLat) {
        // The cast truncates toward zero, keeping six decimals: 52.3720689 stores 52372068, and
        // -0.1234567 stores -123456.
        int latInt = (int) (lastLat * 1E6);
        shPref.edit().putInt(LAST_LATITUDE, latInt).apply();
    }

    public void setLastLongitude(double lastLon) {
        int lonInt = (int) (lastLon * 1E6);
        shPref.edit().putInt(LAST_LONGITUDE, lonInt).apply();
    }

    public void setLastZoom(float zoom) {
        shPref.edit().putFloat(LAST_ZOOM, zoom).apply();
    }

    public float getLastZoom() {
        return shPref.getFloat(LAST_ZOOM, 7);
    }

    public int getStartedCount() {
        // Reading also increments: the first call ever returns 1 and stores 1, and the next
        // returns 2, so every call counts.
        int i = shPref.getInt(STARTEDCOUNT, 0);
        shPref.edit().putInt(STARTEDCOUNT, ++i).apply();
        return i;
    }

    public boolean isSearchRozStations() {
        return shPref.getBoolean(SEARCH_ROZ_STATIONS, false);
    }

    public void setSearchRozStations(boolean searchRozStations) {
        shPref.edit().putBoolean(SEARCH_ROZ_STATIONS, searchRozStations).apply();
    }

    public boolean isSearch24hStations() {
        return shPref.getBoolean(SEARCH_24H_STATIONS, false);
    }

    public void setSearch24hStations(boolean search24hStations) {
        shPref.edit().putBoolean(SEARCH_24H_STATIONS, search24hStations).apply();
    }

    public String getUdid() {
        String udid = shPref.getString(UDID, "");
        // An empty value means no identifier yet, so one is generated, saved, and reported to the
        // backup service; a stored null is returned as is.
        if (udid != null && udid.length() == 0) {
            udid = Helper.generateRandomUUID();
            shPref.edit().putString(UDID, udid).apply();

            new BackupManager(context).dataChanged();

        }
        return udid;
    }

    public void setUdid(String udid) {
        shPref.edit().putString(UDID, udid).apply();

        // Notifying BackupManager after each identifier change lets the next backup carry the new
        // value.
        new BackupManager(context).dataChanged();

    }

    public void setRegistered(boolean registered) {
        shPref.edit().putBoolean(REGISTERED, registered).apply();
    }

    /**
     * PriceSubmitter clears this after error replies and reads it once per instance; it is a
     * separate key from the one isRegisteredV1User reads.
     */
    public boolean isRegistered() {
        return shPref.getBoolean(REGISTERED, false);
    }

    public boolean isNetworkProviderWarning() {
        return shPref.getBoolean(NETWORK_PROVIDER_WARNING, false);
    }

    public void setNetworkProviderWarning(boolean networkProviderWarning) {
        shPref.edit().putBoolean(NETWORK_PROVIDER_WARNING, networkProviderWarning).apply();
    }

    public String getNavigationApp() {
        // The empty default matches none of the names Helper.navigateToStation handles, so no app
        // is launched until one is chosen.
        return shPref.getString(NAVIGATION_APP, "");
    }

    public void setNavigationApp(String navigationApp) {
        shPref.edit().putString(NAVIGATION_APP, navigationApp).apply();
    }

    public void setSubmitStats(boolean isSubmitStats) {
        shPref.edit().putBoolean(SUBMIT_STATS, isSubmitStats).apply();
    }

    public boolean isSubmitStats() {
        return shPref.getBoolean(SUBMIT_STATS, true);
    }

    public boolean isIgnoreDefectStations() {
        return shPref.getBoolean(IGNORE_DEFECT_STATIONS, true);
    }

    public void setIgnoreDefectStations(boolean ignoreDefectStations) {
        shPref.edit().putBoolean(IGNORE_DEFECT_STATIONS, ignoreDefectStations).apply();
    }
}
