/*
 * Restore observer that keeps the default handling of each progress update and adds a debug log of
 * the restore count and package name.
 */
package com.lorrovex.lpgfinder.util;

import android.app.backup.RestoreObserver;
import android.util.Log;

public class MyRestoreObserver extends RestoreObserver {

	@Override
	public void onUpdate(int nowBeingRestored, String currentPackage) {
		super.onUpdate(nowBeingRestored, currentPackage);
		Log.d("MyRestoreObserver", "Now beeing restored:" + nowBeingRestored
				+ " currentPackage" + currentPackage);
	}
}
