/*
 * Comparator that orders stations by their current distance, parsed as a number, nearest first.
 */
package com.lorrovex.lpgfinder.util;

import com.lorrovex.lpgfinder.entity.GasStation;

import java.util.Comparator;

/**
* Compares two gas stations by their distance from the current location. The one that is nearest
* ends up on the top of the sorted station list.
*/
public class StationDistanceComparator implements Comparator<GasStation> {
	
	@Override
	public int compare(GasStation object1, GasStation object2) {
		int result = -1;
		
		// If either station is null, the result stays -1, so the first argument sorts ahead.
		if ((object1 != null) && (object2 != null)) {
				
			// A distance that is not a number counts as the farthest.
			double distance1 = Double.MAX_VALUE, distance2 = Double.MAX_VALUE;
			try {
				distance1 = Double.valueOf(object1.getCurrentDistance());
			} catch (NumberFormatException e) {
			}
			try {
				distance2 = Double.valueOf(object2.getCurrentDistance());
			} catch (NumberFormatException e) {
			}
			
			// Example: "1.5" against "n/a" compares 1.5 with Double.MAX_VALUE and returns -1; two
			// unparseable distances tie at 0.
			if (distance1 < distance2) {
				result = -1;
			} else if (distance1 > distance2) {
				result = 1;
			} else {
				result = 0;
			}
				
		}
		return result;
	}
	
}
