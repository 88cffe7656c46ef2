/*
 * Checks the state right after launch: the action bar in list navigation mode with five entries
 * and entry 0 selected, the map fragment visible and the list fragment hidden.
 */
package com.lorrovex.lpgfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	@Test
	public void startsOnTheMapWithFiveViewsInTheActionBarList() {
		LpgMap lpgMap = startApp();
		ActionBar actionBar = lpgMap.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
		// Other tests select indexes 3 and 4 of these five entries to reach the settings and help
		// views.
		assertEquals(5, actionBar.getNavigationItemCount());
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		assertTrue(lpgMap.getSupportFragmentManager().findFragmentById(R.id.lpgmap).isVisible());
		assertTrue(lpgMap.getSupportFragmentManager().findFragmentById(R.id.lpglist).isHidden());
	}
}
