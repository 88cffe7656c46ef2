/*
 * Robolectric tests of the list and favourites views and of the station options dialog, run
 * against the local station server around Hannover. They switch views through the action bar's
 * navigation index (1 for the list, 2 for favourites) and build rows straight from the adapters.
 * They check card text, sorting, favourite toggles kept in step with the options dialog and the
 * database, the price refresh of favourites, and the navigate, route and copy options. Each test
 * starts from a fresh search and checks favourites in the DAO by station id.
 */
package com.lorrovex.lpgfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestSupport {

	private LpgMap lpgMap;

	/**
	 * Selects the navigation item, idles so the fragment swap commits, then looks up the ListView
	 * by the fragment's id.
	 */
	private ListView showView(int position, int fragmentId) {
		lpgMap.getSupportActionBar().setSelectedNavigationItem(position);
		idle();
		return (ListView) lpgMap.findViewById(fragmentId);
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((GasStation) adapter.getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Builds the fragment's options menu on a fresh RoboMenu and returns its first item, which for
	 * both list fragments is the action under test.
	 */
	private RoboMenuItem optionsItem(int fragmentId) {
		RoboMenu menu = new RoboMenu(lpgMap);
		lpgMap.getSupportFragmentManager().findFragmentById(fragmentId).onCreateOptionsMenu(menu, lpgMap.getMenuInflater());
		return (RoboMenuItem) menu.getItem(0);
	}

	/**
	 * Checks the first card of the default order against the nearest station, then toggles the
	 * sort twice. The first click orders by another key, so the leading rows change and a station
	 * without a price shows empty price and date. The second click restores the default order and
	 * icon.
	 */
	@Test
	public void listViewShowsCardsSortsAndOpensTheOptions() throws Exception {
		lpgMap = startAndSearchAtHannover();
		ListView list = showView(1, R.id.lpglist);
		// An LPG search at Hannover with the default filters finds seven stations.
		assertEquals(7, list.getAdapter().getCount());
		View card = row(list, 0);
		assertEquals("Station am Hauptbahnhof", text(card, R.id.detailsFirstLine));
		assertEquals("Ernst-August-Platz 3", text(card, R.id.detailsSecondLine));
		assertEquals("D-30159 Hannover", text(card, R.id.detailsThirdLine));
		assertEquals("0.6 km", text(card, R.id.distanceText));
		assertEquals("0-24", text(card, R.id.detailsFourthLine));
		assertEquals("0.749€", text(card, R.id.priceText));
		assertEquals("12.12.2026", text(card, R.id.dateText));
		assertEquals("1002", text(card, R.id.lpgIdText));
		// Rank 0 gives the card the low marker icon, as on the map.
		assertEquals(R.drawable.marker_low, shadowOf(((android.widget.ImageView) card.findViewById(R.id.list_marker_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, card.findViewById(R.id.hours24image).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.hours24image).getVisibility());
		// An LPG card hides the quality line; cngCardsShowTheirQuality checks the opposite.
		assertEquals(View.GONE, card.findViewById(R.id.detailsQualityLine).getVisibility());

		RoboMenuItem sort = optionsItem(R.id.lpglist);
		sort.click();
		// Fetched again after each click rather than reusing the earlier reference.
		list = (ListView) lpgMap.findViewById(R.id.lpglist);
		assertEquals(R.drawable.ic_action_sort_other, shadowOf(sort.getIcon()).getCreatedFromResId());
		assertEquals(Arrays.asList("Freie Tankstelle Misburg", "Gas & Go Laatzen", "Station am Hauptbahnhof"),
				names(list.getAdapter()).subList(0, 3));
		assertEquals("", text(row(list, 0), R.id.priceText));
		assertEquals("", text(row(list, 0), R.id.dateText));
		sort.click();
		list = (ListView) lpgMap.findViewById(R.id.lpglist);
		assertEquals(R.drawable.ic_action_sort, shadowOf(sort.getIcon()).getCreatedFromResId());
		assertEquals("Station am Hauptbahnhof", names(list.getAdapter()).get(0));

		// Clicking a row opens the options dialog titled with that row's station name.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(names(list.getAdapter()).get(1), text(optionsDialog(), R.id.listview_options_dialog_title));
		// After recreation the options dialog must be gone rather than restored by the fragment
		// manager.
		controller.recreate();
		idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("listViewDialog"));
	}

	@Test
	public void cngCardsShowTheirQuality() throws Exception {
		prefs().setLpgType(false);
		lpgMap = startAndSearchAtHannover();
		View card = row(showView(1, R.id.lpglist), 0);
		assertEquals("Q: H", text(card, R.id.detailsQualityLine));
		assertEquals(View.VISIBLE, card.findViewById(R.id.detailsQualityLine).getVisibility());
	}

	/**
	 * The card's toggle writes straight to the favourites table: the first click stores station
	 * 1002 and the second deletes it.
	 */
	@Test
	public void favouriteToggleOnACardAddsAndRemoves() throws Exception {
		lpgMap = startAndSearchAtHannover();
		Dao<GasStation, Integer> favourites = lpgMap.getHelper().getFavouriteDao();
		View card = row(showView(1, R.id.lpglist), 0);
		ToggleButton toggle = (ToggleButton) card.findViewById(R.id.favorite_button);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(favourites.idExists(1002));
		toggle.performClick();
		assertFalse(favourites.idExists(1002));
	}

	/**
	 * Option 3 toggles the favourite state whether the dialog was opened from a marker or from a
	 * card. Marking from a card must also check that card's toggle, without the row being rebuilt.
	 */
	@Test
	public void markFavouriteInTheOptionsSyncsTheCard() throws Exception {
		lpgMap = startAndSearchAtHannover();
		Dao<GasStation, Integer> favourites = lpgMap.getHelper().getFavouriteDao();
		chooseOption(openOptionsFromMarker("Tankhof Linden"), 3);
		assertTrue(favourites.idExists(1003));

		ListView list = showView(1, R.id.lpglist);
		View card = row(list, 0);
		list.performItemClick(card, 0, 0);
		chooseOption(optionsDialog(), 3);
		assertTrue(((ToggleButton) card.findViewById(R.id.favorite_button)).isChecked());
		assertTrue(favourites.idExists(1002));
		chooseOption(openOptionsFromMarker("Tankhof Linden"), 3);
		assertFalse(favourites.idExists(1003));
	}

	/**
	 * Stores three found stations as favourites with a stale price, date and distance, then
	 * shortens one distance in the table, and expects a set order in the favourites view. A
	 * refresh must rewrite price, date and distance for stations the server prices and keep the
	 * stored values of the one it doesn't. The last part runs a refresh whose results arrive after
	 * a rotation and must not fail.
	 */
	@Test
	public void favouritesViewSortsByDistanceAndRefreshesPrices() throws Exception {
		lpgMap = startAndSearchAtHannover();
		Dao<GasStation, Integer> favourites = lpgMap.getHelper().getFavouriteDao();
		// Changed on the found objects before create, so the stored rows start out different from
		// what the server sends.
		for (GasStation station : lpgMap.getResultEntity().getFoundGasStations()) {
			if (station.getId() == 1005 || station.getId() == 1002 || station.getId() == 1006) {
				station.setPrice(0.5);
				station.setStand("01.01.2026");
				station.setCurrentDistance("99.0");
				favourites.create(station);
			}
		}
		// Raw SQL changes only the stored row; the station in memory keeps "99.0".
		favourites.updateRaw("UPDATE favourites SET currentDistance = ? WHERE id = ?", "1.5", "1006");
		ListView list = showView(2, R.id.lpgfav);
		assertEquals(Arrays.asList("Freie Tankstelle Misburg", "Station am Hauptbahnhof", "Autohof Garbsen"),
				names(list.getAdapter()).subList(0, 3));

		optionsItem(R.id.lpgfav).click();
		// Each refresh runs in the background, so the test polls the table until the new price
		// lands.
		waitFor(() -> favourites.queryForId(1005).getPrice() == 0.899);
		waitFor(() -> favourites.queryForId(1002).getPrice() == 0.749);
		GasStation refreshed = favourites.queryForId(1002);
		assertEquals("12.12.2026", refreshed.getStand());
		assertEquals("0.6", refreshed.getCurrentDistance());
		GasStation noPrice = favourites.queryForId(1006);
		assertEquals(0.5, noPrice.getPrice(), 0);
		assertEquals("01.01.2026", noPrice.getStand());
		waitFor(() -> "Station am Hauptbahnhof".equals(names(((ListView) lpgMap.findViewById(R.id.lpgfav)).getAdapter()).get(0)));

		list = (ListView) lpgMap.findViewById(R.id.lpgfav);
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("Station am Hauptbahnhof", text(optionsDialog(), R.id.listview_options_dialog_title));

		// A rotation while the refresh runs: its results come after the fragment has left.
		favourites.updateRaw("UPDATE favourites SET price = ? WHERE id = ?", "0.5", "1002");
		optionsItem(R.id.lpgfav).click();
		// Not waitFor: the main looper must stay paused, so that the tasks' onPostExecute runs
		// only after the recreate.
		long end = System.currentTimeMillis() + 10000;
		// Once 0.749 is read back, that task has written its row while its result still waits on
		// the paused looper; the extra sleep gives the other refresh tasks time to get as far.
		while (favourites.queryForId(1002).getPrice() != 0.749 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		controller.recreate();
		idle();
	}

	/**
	 * The first time, option 0 asks which navigation app to use, stores the pick in the
	 * preferences and starts it. Later navigations start that app straight away with the station's
	 * coordinates, with no chooser.
	 */
	@Test
	public void navigateAsksForTheAppOnceThenStartsIt() throws Exception {
		lpgMap = startAndSearchAtHannover();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 0);
		View chooser = dialogView("NavigationDialog");
		ListView apps = (ListView) chooser.findViewById(R.id.listview_options_dialog_listview);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(row(apps, 0), 0, 0);
		assertEquals("Google Navigation", prefs().getNavigationApp());
		// The intent data is the station's latitude and longitude joined by " ,"; changing that
		// format breaks both checks.
		assertEquals("google.navigation:q=52.3768 ,9.741", shadowOf(lpgMap).getNextStartedActivity().getDataString());

		chooseOption(openOptionsFromMarker("Tankhof Linden"), 0);
		assertEquals("google.navigation:q=52.3712 ,9.7098", shadowOf(lpgMap).getNextStartedActivity().getDataString());
	}

	/**
	 * Option 1 starts a maps route from the device's fix to the station's URL-encoded address.
	 * Option 2 puts street and city, joined by ", ", on the clipboard and confirms with a toast.
	 */
	@Test
	public void showRouteAndCopyAddress() throws Exception {
		lpgMap = startAndSearchAtHannover();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 1);
		Intent route = shadowOf(lpgMap).getNextStartedActivity();
		assertEquals("http://maps.google.com/maps?saddr=52.372068, 9.735686&daddr=Ernst-August-Platz%203%2C%20D-30159%20Hannover",
				route.getDataString());

		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 2);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Ernst-August-Platz 3, D-30159 Hannover", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(context.getString(R.string.adress_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A search by coordinates without any location fix leaves the route option with no start
	 * point, which must end in a toast instead of a started activity.
	 */
	@Test
	public void showRouteWithoutALocationSaysSo() throws Exception {
		lpgMap = startApp();
		lpgMap.searchForStations(HANNOVER_LAT, HANNOVER_LON);
		waitForStations();
		chooseOption(openOptionsFromMarker("Station am Hauptbahnhof"), 1);
		assertEquals(context.getString(R.string.unable_to_determine_location), ShadowToast.getTextOfLatestToast());
	}
}
