/*
 * Registers the app's "LPGPref" shared preferences with Android's backup service under the key
 * "prefs", so those settings are backed up and restored with the app.
 */
package com.lorrovex.lpgfinder.activity;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class LpgCngBackupHelper extends BackupAgentHelper {

	static final String PREFS_BACKUP_KEY = "prefs";

	@Override
	public void onCreate() {
		Log.d("LPGCngBackupHelper", "Started onCreate()");
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
				this, "LPGPref");
		addHelper(PREFS_BACKUP_KEY, helper);
		Log.d("LPGCngBackupHelper", "Ended onCreate()");
	}

}
