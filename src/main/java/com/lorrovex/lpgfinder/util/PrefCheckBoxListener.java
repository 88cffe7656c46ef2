/*
 * Listener shared by the preference check boxes and toggle. The view id selects which singleton
 * setter gets the new checked state. Every change, whatever the id, is then logged and reported to
 * BackupManager. The statistics box also drives the analytics opt-out.
 */
package com.lorrovex.lpgfinder.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;

import com.lorrovex.lpgfinder.activity.R;
import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Handles the Preference Check Boxes and stores the new value into
 * SharedPreferences
 *
 */
public class PrefCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
    private final MySharedPreferenceSingleton sharedPref;
    private Context context;

    public PrefCheckBoxListener(Context context) {
        sharedPref = MySharedPreferenceSingleton.getInstance(context);
        this.context = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {

        // An id not listed here stores nothing but still reaches the log and backup notification
        // below.
        switch (buttonView.getId()) {

            case R.id.prefSearchGasType_tb:
                sharedPref.setLpgType(isChecked);
                break;
            case R.id.prefSearchOnStart_cb:
                sharedPref.setSearchOnStartup(isChecked);
                break;
            case R.id.prefSearchDailyCB:
                sharedPref.setSearchDailyStations(isChecked);
                break;
            case R.id.prefSearch24hCB:
                sharedPref.setSearch24hStations(isChecked);
                break;
            case R.id.prefSearchRozCB:
                sharedPref.setSearchRozStations(isChecked);
                break;
            case R.id.prefShowTrafficInfo:
                sharedPref.setShowTrafficInformation(isChecked);
                break;
            case R.id.prefIgnoreDefectStations:
                sharedPref.setIgnoreDefectStations(isChecked);
                break;
            case R.id.prefSubmitStats:
                sharedPref.setSubmitStats(isChecked);

                // Both branches set opt-out to the inverse of isChecked: checking sends false, and
                // unchecking sends true.
                if (isChecked) {
                    GoogleAnalytics.getInstance(context).setAppOptOut(!isChecked);
                }
                else {
                    GoogleAnalytics.getInstance(context).setAppOptOut(true);
                }
                break;
        }
        Log.d("PrefCheckBoxListener", "Preference data changed");
        // Requests a backup pass for any change, without checking which key was written.
        new BackupManager(context).dataChanged();

    }

}
