/*
 * Robolectric tests of how searches start and what they show. Searches start from a location fix
 * at startup, after the first-start fuel question, from the home button, from a long press on the
 * map, and from the search box or a search intent. Other tests cover the settings filters, price
 * ranks and their marker icons, and the marker info window. A shadow Geocoder resolves only one
 * city name so typed searches are deterministic, and the local station server answers every
 * search, which ends in a count toast the tests wait for.
 */
package com.lorrovex.lpgfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.CityGeocoder.class)
public class SearchTest extends AppTestSupport {

	/** Geocoder that knows Hamburg, the city the station server has a few stations in. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Ignores max and returns at most one address; any other name gives an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			if (!"Hamburg".equals(name)) {
				return Collections.emptyList();
			}
			// The same coordinates the long-press and home-button tests use, so all these paths
			// reach the same server stations.
			Address address = new Address(Locale.GERMANY);
			address.setLatitude(53.5511);
			address.setLongitude(9.9937);
			return Collections.singletonList(address);
		}
	}

	private List<String> foundNames(LpgMap lpgMap) {
		List<String> names = new ArrayList<String>();
		for (GasStation station : lpgMap.getResultEntity().getFoundGasStations()) {
			names.add(station.getName());
		}
		return names;
	}

	/**
	 * A search on the first fix puts one marker per found station on the map, nearest station
	 * first.
	 */
	@Test
	public void searchOnStartupSearchesAtTheDevicesLocation() throws Exception {
		LpgMap lpgMap = startAndSearchAtHannover();
		assertEquals("7 stations found", ShadowToast.getTextOfLatestToast());
		assertEquals(7, mapFragment().getMap().getMarkers().size());
		assertEquals("Station am Hauptbahnhof", foundNames(lpgMap).get(0));
	}

	/**
	 * With searchOnStartup set but no fix at start, nothing is found until the first fix arrives,
	 * which then starts the search by itself.
	 */
	@Test
	public void firstLocationFixSearches() throws Exception {
		prefs().setSearchOnStartup(true);
		LpgMap lpgMap = startApp();
		assertEquals(0, lpgMap.getResultEntity().getFoundGasStations().size());
		fixLocation(HANNOVER_LAT, HANNOVER_LON);
		waitForStations();
		assertEquals(7, lpgMap.getResultEntity().getFoundGasStations().size());
	}

	/**
	 * With no stored choice yet, startup asks LPG or CNG. The negative button picks CNG, stores
	 * it, turns on search at startup and searches for CNG at once.
	 */
	@Test
	public void firstStartChoiceOfCngSearchesForCng() throws Exception {
		fixLocation(HANNOVER_LAT, HANNOVER_LON);
		startApp();
		AlertDialog question = dialogSaying(R.string.search_for_lpg_or_cng);
		assertNotNull(question);
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStations();
		assertEquals("4 stations found", ShadowToast.getTextOfLatestToast());
		assertEquals("CNG", controller.get().getResultEntity().getFuelType());
		assertTrue(!prefs().isLpgType() && prefs().isSearchOnStartup());
	}

	/**
	 * The first home press, with no search yet, searches at the last known GPS position. Later
	 * presses only move the camera to the current fix at zoom 11 and leave the search centre and
	 * results as they were.
	 */
	@Test
	public void homeButtonSearchesOnceThenOnlyCentersOnTheDevicesLocation() throws Exception {
		prefs().setSearchOnStartup(true);
		LpgMap lpgMap = startApp();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(HANNOVER_LAT);
		location.setLongitude(HANNOVER_LON);
		// Set as the last known location, so the home press has a position without any fix update.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		lpgMap.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		waitForStations();
		assertEquals(7, lpgMap.getResultEntity().getFoundGasStations().size());

		fixLocation(53.5511, 9.9937);
		idle();
		GoogleMap map = mapFragment().getMap();
		// Moved away first, so the later check proves that the home press recentred the camera.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.1, 11.5), 5));
		lpgMap.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		assertEquals(53.5511, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(9.9937, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(11, map.getCameraPosition().zoom, 0);
		assertEquals(HANNOVER_LAT, lpgMap.getResultEntity().getLatitude(), 1e-9);
		assertEquals("Station am Hauptbahnhof", foundNames(lpgMap).get(0));
	}

	/**
	 * The long press toasts before its search completes. The map ends centred on the pressed
	 * point, with two markers.
	 */
	@Test
	public void longPressSearchesThere() throws Exception {
		fixLocation(HANNOVER_LAT, HANNOVER_LON);
		LpgMap lpgMap = startApp();
		// The long press comes while a search at Hannover is still running: only its own result shows.
		lpgMap.searchForStations(HANNOVER_LAT, HANNOVER_LON);
		mapFragment().getMap().longClick(new LatLng(53.5511, 9.9937));
		assertEquals(context.getString(R.string.searching_here), ShadowToast.getTextOfLatestToast());
		waitForStations();
		assertEquals("2 stations found", ShadowToast.getTextOfLatestToast());
		assertEquals(2, mapFragment().getMap().getMarkers().size());
		assertEquals(53.5511, mapFragment().getMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(Arrays.asList("Autogas Hamburg Mitte", "Autogas Altona"), foundNames(lpgMap));
	}

	@Test
	public void typedCityAndSearchIntentSearchThere() throws Exception {
		fixLocation(HANNOVER_LAT, HANNOVER_LON);
		LpgMap lpgMap = startApp();
		// searchView is private, so reflection fetches the widget the activity set up; setQuery
		// with submit set to true runs the same path as a user's search.
		java.lang.reflect.Field field = LpgMap.class.getDeclaredField("searchView");
		field.setAccessible(true);
		SearchView searchView = (SearchView) field.get(lpgMap);
		searchView.setQuery("Hamburg", true);
		waitForStations();
		assertEquals("2 stations found", ShadowToast.getTextOfLatestToast());

		// Reset so that waitForStations waits for the new search's toast instead of matching the
		// old one.
		ShadowToast.reset();
		// The query carries spaces around the city; the shadow geocoder matches only the exact
		// name.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Hamburg "));
		waitForStations();
		assertEquals(2, lpgMap.getResultEntity().getFoundGasStations().size());
	}

	/**
	 * Stores 1002 as a bare favourite before searching. Its marker must then take an icon from the
	 * favourite set and all others from the plain set, each chosen by rank.
	 */
	@Test
	public void ranksFollowThePriceSpreadAndPickTheMarkerIcons() throws Exception {
		fixLocation(HANNOVER_LAT, HANNOVER_LON);
		LpgMap lpgMap = startApp();
		GasStation favourite = new GasStation();
		favourite.setId(1002);
		lpgMap.getHelper().getFavouriteDao().create(favourite);
		lpgMap.searchForStations(HANNOVER_LAT, HANNOVER_LON);
		waitForStations();
		for (Marker marker : mapFragment().getMap().getMarkers()) {
			GasStation station = lpgMap.getResultEntity().getStationForMarker(marker);
			// No price or a price above 0.839 gives rank 2, below 0.779 gives 0, and anything in
			// between gives 1; for example 0.749 gives 0 and 0.829 gives 1.
			int expectedRank = station.getPrice() == 0 || station.getPrice() > 0.839 ? 2 : station.getPrice() < 0.779 ? 0 : 1;
			assertEquals(station.getName(), expectedRank, station.getCalculatedRank());
			int[] icons = station.getId() == 1002
					? new int[] {R.drawable.favoriteicon_low, R.drawable.favoriteicon_medium, R.drawable.favoriteicon_high}
					: new int[] {R.drawable.marker_low, R.drawable.marker_med, R.drawable.marker_high};
			// The icon arrays are indexed by rank, so their order low, medium, high must match
			// ranks 0, 1 and 2.
			assertEquals(station.getName(), icons[expectedRank], marker.getIcon().getResourceId());
		}
		lpgMap.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		android.widget.ListView list = (android.widget.ListView) lpgMap.findViewById(R.id.lpglist);
		assertEquals(7, list.getAdapter().getCount());
	}

	/**
	 * With only 24-hour stations wanted, the search finds two. With that filter off and defect
	 * stations no longer ignored, it finds eight, the extra one marked by a leading "(!)" in its
	 * name.
	 */
	@Test
	public void settingsFiltersApplyToTheSearch() throws Exception {
		prefs().setSearch24hStations(true);
		LpgMap lpgMap = startAndSearchAtHannover();
		assertEquals(Arrays.asList("Station am Hauptbahnhof", "Gas & Go Laatzen"), foundNames(lpgMap));

		prefs().setSearch24hStations(false);
		prefs().setIgnoreDefectStations(false);
		lpgMap.searchForStations(HANNOVER_LAT, HANNOVER_LON);
		// Waits on the size because the old result stays in place while the new search runs.
		waitFor(() -> lpgMap.getResultEntity().getFoundGasStations().size() == 8);
		assertTrue(foundNames(lpgMap).contains("(!) Autogas Kleefeld"));
	}

	/**
	 * The info window shows the name, the address on two lines, the price with currency, the date
	 * in parentheses, the quality and the opening times. It hides quality and times for a station
	 * that has neither, and clicking it opens the options dialog.
	 */
	@Test
	public void infoWindowShowsTheStationAndItsClickOpensTheOptions() throws Exception {
		LpgMap lpgMap = startAndSearchAtHannover();
		GoogleMap map = mapFragment().getMap();
		Marker marker = map.getMarkers().get(0);
		View window = map.infoContents(marker);
		assertEquals("Station am Hauptbahnhof", text(window, R.id.balloon_item_title));
		assertEquals("Ernst-August-Platz 3\nD-30159 Hannover", text(window, R.id.balloon_item_snippet));
		assertEquals("0.749€", text(window, R.id.balloon_item_price_snippet));
		assertEquals(" (12.12.2026)", text(window, R.id.balloon_item_date_snippet));
		assertEquals("Propane share: 95/5", text(window, R.id.balloon_item_quality_snippet));
		assertEquals("0-24", text(window, R.id.balloon_item_opening_times_snippet));

		for (Marker other : map.getMarkers()) {
			if ("Autohof Garbsen".equals(other.getTitle())) {
				View noTimes = map.infoContents(other);
				assertEquals(View.GONE, noTimes.findViewById(R.id.balloon_item_opening_times_snippet).getVisibility());
				assertEquals(View.GONE, noTimes.findViewById(R.id.balloon_item_quality_snippet).getVisibility());
			}
		}

		map.clickInfoWindow(marker);
		idle();
		assertNotNull(lpgMap.getSupportFragmentManager().findFragmentByTag("listViewDialog"));
	}
}
