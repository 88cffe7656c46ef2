/*
 * Checks the price and distance comparators on stations that carry only a price and a distance
 * string.
 */
package com.lorrovex.lpgfinder.util;

import static org.junit.Assert.assertEquals;

import com.lorrovex.lpgfinder.entity.GasStation;

import org.junit.Test;

public class ComparatorsTest {

	private static GasStation station(double price, String distance) {
		GasStation station = new GasStation();
		station.setPrice(price);
		station.setCurrentDistance(distance);
		return station;
	}

	@Test
	public void priceOrderBreaksTiesByDistance() {
		StationPriceComparator comparator = new StationPriceComparator();
		assertEquals(-1, comparator.compare(station(0.7, "9.0"), station(0.8, "1.0")));
		assertEquals(1, comparator.compare(station(0.8, "1.0"), station(0.7, "9.0")));
		assertEquals(-1, comparator.compare(station(0.7, "1.0"), station(0.7, "9.0")));
		assertEquals(1, comparator.compare(station(0.7, "9.0"), station(0.7, "1.0")));
		assertEquals(1, comparator.compare(station(0.7, "x"), station(0.7, "9.0")));
	}

	@Test
	public void distanceOrderPutsUnparsableDistancesLast() {
		StationDistanceComparator comparator = new StationDistanceComparator();
		assertEquals(-1, comparator.compare(station(0, "1.5"), station(0, "12.0")));
		assertEquals(-1, comparator.compare(station(0, "1.5"), station(0, "n/a")));
		assertEquals(1, comparator.compare(station(0, "?"), station(0, "3.0")));
	}
}
