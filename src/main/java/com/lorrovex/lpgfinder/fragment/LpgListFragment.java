/*
 * Shows a list of search results, handed in through setGasStations, as cards and lets the user
 * toggle the order between distance and price. setGasStations and setFavoriteDao must be called
 * before the list can be filled. fillWithItems builds a new ItemsAdapter over an array copy of the
 * current list each time, and sortList sorts that list in place before refilling. Tapping a row
 * opens a ListViewDialog for the station taken from the activity's result entity.
 */
package com.lorrovex.lpgfinder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.adapter.ItemsAdapter;
import com.lorrovex.lpgfinder.db.DatabaseHelper;
import com.lorrovex.lpgfinder.dialog.ListViewDialog;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.StationDistanceComparator;
import com.lorrovex.lpgfinder.util.StationPriceComparator;
import com.j256.ormlite.dao.Dao;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LpgListFragment extends Fragment
{
	
	private Dao<GasStation, Integer> favoriteDao;
	private JazzyListView listView;
	/**
	 * setGasStations replaces this by reference and sortList sorts it in place, so the caller's
	 * list is reordered too. It may become null through the setter, which both sortList and
	 * fillWithItems check for.
	 */
	private List<GasStation> gasStations = new ArrayList<GasStation>();
	private boolean sortByDistance = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		
		View v = inflater.inflate(R.layout.fragmentlistlayout, container, false);
		
		listView = (JazzyListView) v.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The station is picked by row position from the activity's found-stations list,
				// not from gasStations.
				GasStation gasStation = ((LpgMap)getActivity()).getResultEntity().getFoundGasStations().get(position);
				DatabaseHelper helper = ((LpgMap)getActivity()).getHelper();
				
				LpgMap lpgMap = ((LpgMap) getActivity());
				FragmentManager fm = lpgMap.getSupportFragmentManager();
				ListViewDialog listViewDialog = new ListViewDialog();
				listViewDialog.setContext(lpgMap);
				listViewDialog.setView(v);
				listViewDialog.setGasStation(gasStation);
				listViewDialog.setDatabaseHelper(helper);
				listViewDialog.setLocation(lpgMap.getMyLocation());
		    	listViewDialog.show(fm, "listViewDialog");
			}
    	});
		return v;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    /**
     * byDistance true sorts by distance and false sorts by price. A null or empty list leaves the
     * view as it is.
     */
    public void sortList(boolean byDistance){
    	if ((gasStations != null) && (gasStations.size() > 0)){
	    	if(!byDistance) Collections.sort(gasStations, new StationPriceComparator());
	    	else Collections.sort(gasStations, new StationDistanceComparator());
	    	// Refills using the stored favoriteDao, so a sort made before setFavoriteDao reorders
	    	// the list but changes nothing on screen.
	    	fillWithItems(favoriteDao);
    	}
    }

    /**
     * Does nothing when gasStations or favDao is null, leaving the current adapter in place.
     * listView must already exist, so callers need onCreateView to have run first.
     */
    public void fillWithItems(Dao<GasStation, Integer> favDao)
    {
    	if ((gasStations != null) && (favDao != null)){
	    	GasStation[] items = gasStations.toArray(new GasStation[gasStations.size()]);
			ItemsAdapter itemsAdapter = new ItemsAdapter(getActivity(), R.layout.listview_item_card, items, favDao);
			listView.setAdapter(itemsAdapter);
    	}
    }
   
    public void setGasStations(List<GasStation> results){
    	this.gasStations = results;
    }
    
    public void setFavoriteDao(Dao<GasStation, Integer> dao){
    	this.favoriteDao = dao;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	MenuItem mi = menu.add("Sort").setIcon(R.drawable.ic_action_sort).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// sortByDistance starts true and is toggled before sorting. The icon follows the mode:
				// ic_action_sort for distance and ic_action_sort_other for price.
				sortByDistance = !sortByDistance;
				if(sortByDistance){
					item.setIcon(R.drawable.ic_action_sort);
				}else{
					item.setIcon(R.drawable.ic_action_sort_other);
				}
				sortList(sortByDistance);
				return true;
			}});
    	MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String title = item.getTitle().toString();
        boolean ret = true;
        // Items are matched by their title text, and any other item is passed to the superclass.
        if (title.equalsIgnoreCase("Sort")) {
        	sortByDistance = !sortByDistance;
			sortList(sortByDistance);
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
