/*
 * Lists the favourite stations held in an ORMLite DAO, sorted by StationDistanceComparator, and
 * opens a ListViewDialog for a tapped row. The DAO must be supplied through setFavDao before the
 * list is filled or a row is tapped. The refresh menu item starts one
 * RefreshStationPriceFromDetailPageTask per favourite. Each task downloads a detail page on a
 * background thread, scrapes the price and stand from the HTML, and recomputes the distance from
 * the location captured in onPreExecute. It then writes the station back through the DAO and, on
 * the UI thread, refills the list. Two further tasks refresh favourites in the same way, one from
 * an XML geo search and one from a WAP page.
 */
package com.lorrovex.lpgfinder.fragment;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrovex.lpgfinder.activity.LpgMap;
import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.adapter.ItemsAdapter;
import com.lorrovex.lpgfinder.concurrent.GasStationHandler;
import com.lorrovex.lpgfinder.db.DatabaseHelper;
import com.lorrovex.lpgfinder.dialog.ListViewDialog;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.entity.ResultEntity;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.lorrovex.lpgfinder.util.StationDistanceComparator;
import com.j256.ormlite.dao.Dao;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LpgFavFragment extends Fragment
{
	private final static String TAG = "LpgFavFragment";
	/**
	 * Read on the UI thread by the list and the click handler, and written from the tasks'
	 * background threads.
	 */
	private Dao<GasStation, Integer> favouriteDao;
	/**
	 * Assigned in onCreateView, so fillWithItems and each task's onPostExecute need the view to
	 * exist already.
	 */
	private JazzyListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	public void setFavDao(Dao<GasStation, Integer> favouriteDao)
    {
    	this.favouriteDao = favouriteDao;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View v = inflater.inflate(R.layout.fragmentlistlayout, container, false);
		listView = (JazzyListView) v.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
				try {
					// The row's lpgIdText view holds the station id, so the lookup goes by
					// database id and not by row position, which keeps it correct after sorting.
					String id = ((TextView) v.findViewById(R.id.lpgIdText)).getText().toString();
					GasStation gasStation = favouriteDao.queryForId(Integer.valueOf(id));
					DatabaseHelper helper = ((LpgMap)getActivity()).getHelper();
					// queryForId gives null when no row has that id, and then no dialog is shown.
					if(gasStation != null){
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
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
    	});
		return v;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    /**
     * Reloads every favourite, sorts the result by distance and swaps in a new ItemsAdapter built
     * over an array copy. On SQLException the list keeps its previous adapter. It is called on the
     * UI thread, including from each task's onPostExecute.
     */
    public void fillWithItems() {
    	List<GasStation> gasStationsList = new ArrayList<GasStation>();
    	try {
			gasStationsList =  favouriteDao.queryForAll();
			Collections.sort(gasStationsList, new StationDistanceComparator());
			GasStation[] items =  gasStationsList.toArray(new GasStation[gasStationsList.size()]);
			ItemsAdapter itemsAdapter = new ItemsAdapter(getActivity(), R.layout.listview_item, items, favouriteDao);
			listView.setAdapter(itemsAdapter);
			listView.invalidate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	// Despite the "Sort" title, this item starts one price refresh task per favourite. Each
    	// task refills the list when it ends (if the fragment is still in its activity), so the
    	// list is rebuilt once per station. If the query fails, favs stays empty and nothing runs.
    	MenuItem mi = menu.add("Sort").setIcon(R.drawable.ic_action_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				List<GasStation> favs = new ArrayList<GasStation>();
				try {
					favs = favouriteDao.queryForAll();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				for (GasStation gasStation : favs) {
					
					new RefreshStationPriceFromDetailPageTask().execute(gasStation);
				}
				return true;
			}});
    	MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }
    
    /**
     * Only params[0] is read, so each execution refreshes exactly one station and the caller
     * starts one task per station.
     */
    private class RefreshStationPriceFromDetailPageTask extends AsyncTask<GasStation, Void, Void>{

    	
    	private final String urlprefix = "http://gas-tankstellen.de/detail.php?";
    	
    	/**
    	 * Captured on the UI thread in onPreExecute and only read in doInBackground. When
    	 * getMyLocation returned null, the distance is not updated.
    	 */
    	private Location location;
    	
		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have left its activity (a rotation, say) while the task ran.
			if (getActivity() == null) {
				return;
			}
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			fillWithItems();
		}
		
		@Override
		protected void onPreExecute() {
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			location = ((LpgMap)getActivity()).getMyLocation();
		}
		
		@Override
		protected Void doInBackground(GasStation... params) {
			GasStation gasStation = params[0];
			// For a station with fuel type "LPG" and id 42, this gives urlprefix +
			// "mode=lpg&tanke=42".
			String url = urlprefix + "mode=" + gasStation.getFuelType().toLowerCase(Locale.getDefault()) + "&tanke=" + gasStation.getId();
			// Each task has its own client, and the finally block shuts it down so its connections
			// are released on every path.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try{
				HttpResponse response = httpClient.execute(httpGet);
				String result = EntityUtils.toString(response.getEntity());
				// Newlines are removed so the markers below can be found across line breaks and
				// the price text comes out as one piece.
				result = result.replaceAll("\n", "");
				// The search runs as a chain: find the ">Preis" header, then the upper-case fuel
				// type after it, then the first "/" after that. The price is the text from the
				// fuel type up to the slash, and if any marker is missing the station is left
				// unchanged.
				int posPreisHeader = result.indexOf(">Preis");
				if(posPreisHeader >= 0){
					int posStartPrice = result.indexOf(gasStation.getFuelType().toUpperCase(Locale.getDefault()), posPreisHeader);
					if (posStartPrice >= 0){
						int posSlash = result.indexOf("/", posStartPrice);
						if(posSlash >= 0){
							String price = result.substring(posStartPrice, posSlash);
							// Only digits and dots survive, so "LPG 0.729 EUR" becomes "0.729",
							// which the US-locale numberFormat parses as 0.729. An empty result
							// throws ParseException, which is caught below before anything is
							// saved.
							price = price.replaceAll("[^\\d.]", "");
							gasStation.setPrice(numberFormat.parse(price).doubleValue());
							
							int posStandStart = result.indexOf("(", posSlash);
							// The stand is taken only from a "(" no more than 15 characters after
							// the slash, so a parenthesis further on is ignored. The database
							// update sits inside this branch, so a price parsed without a nearby
							// stand is not saved.
							if (posStandStart >= 0 && posStandStart-posSlash <= 15){
								int posStandEnd = result.indexOf(")", posStandStart);
								if(posStandEnd >= 0){
									String stand = result.substring(posStandStart, posStandEnd);
									stand = stand.replaceAll("[^\\d.]", "");
									gasStation.setStand(stand);
									
									if(location != null){
										float[] distResults = new float[2];  
										Location.distanceBetween(location.getLatitude(), location.getLongitude(), gasStation.getLat(), gasStation.getLon(), distResults);
							            // distanceBetween writes metres into distResults[0], which
							            // is turned into kilometres rounded to one decimal. For
							            // example, 2345 m gives 2.345, Math.round(23.45) = 23, and
							            // the stored value is "2.3". A zero distance leaves the
							            // old value in place.
							            if(distResults[0] > 0){
							            	double distance = distResults[0]/1000f;
							                double roundedDistance = Math.round(distance*10)/10d;
							                gasStation.setCurrentDistance(String.valueOf(roundedDistance));
							            }	
									}
									favouriteDao.update(gasStation);
								}	
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
    }
    
	/**
	 * A geo search near one favourite may return several stations. Every returned station that is
	 * also a favourite is updated and marked refreshed, so the loop skips it on a later iteration.
	 */
	private class RefreshFavouritesFromSearchTask extends AsyncTask<Void, Void, Void>
    {
		private Location location;
		
        @Override
        protected void onPreExecute()
        {
        	((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        	List<GasStation> favs = new ArrayList<GasStation>();
			try {
				favs = favouriteDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
        	for (GasStation gasStation : favs){
        		gasStation.setRefreshed(false);
        	}
        	location = ((LpgMap)getActivity()).getMyLocation();
        }
        
        @Override
		protected void onPostExecute(Void result)
        {
        	// The fragment may have left its activity (a rotation, say) while the task ran.
        	if (getActivity() == null) {
        		return;
        	}
        	getActivity().setProgressBarIndeterminateVisibility(false);
        	fillWithItems();
        	List<GasStation> favs = new ArrayList<GasStation>();
			try {
				favs = favouriteDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
        	for (GasStation gasStation : favs){
        		gasStation.setRefreshed(false);
        	}
        }
			
		@Override
		protected Void doInBackground(Void... params) {
			List<GasStation> favs = new ArrayList<GasStation>();
			try {
				favs = favouriteDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The four search preferences are passed to GasStationHandler, which uses them to
			// decide which parsed stations go into favResultEntity.
			MySharedPreferenceSingleton sharedPref = MySharedPreferenceSingleton.getInstance(getActivity());
			
			for(GasStation gasStation : favs)
			{
				// Don't refresh twice
				if(gasStation.isRefreshed()) continue;
				
				String url = "";	
				
				// Any fuel type other than CNG, including null, uses the lpg mode, because
				// "CNG".equalsIgnoreCase(null) is false.
				if("CNG".equalsIgnoreCase(gasStation.getFuelType())){
					url = "http://www.gas-tankstellen.de/app/android/0_2/geo.php?mode=cng&lon=" + gasStation.getLon() + "&lat=" + gasStation.getLat();
				}else{
					url = "http://www.gas-tankstellen.de/app/android/0_2/geo.php?mode=lpg&lon=" + gasStation.getLon() + "&lat=" + gasStation.getLat();
				}
							
				ResultEntity favResultEntity = new ResultEntity();
		
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				
				try
				{
					HttpResponse httpResponse = httpClient.execute(httpGet);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					// A non-200 response is skipped without parsing, which leaves this favourite
					// unrefreshed.
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream in = httpEntity.getContent();
						
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Do not resolve external entities from the downloaded document
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						xr.setContentHandler(new GasStationHandler(favResultEntity, sharedPref.isSearchDailyStations(), sharedPref.isSearch24hStations(), sharedPref.isSearchRozStations(), sharedPref.isIgnoreDefectStations()));
						InputSource is = new InputSource(in);
						// The encoding is fixed to UTF-8 rather than read from the response
						// headers.
						is.setEncoding("UTF-8");
						xr.parse(is);
					
						for(GasStation station : favResultEntity.getFoundGasStations())
						{
							// Found stations that are not favourites are ignored, and checking
							// idExists first keeps queryForId from returning null here.
							if (favouriteDao.idExists(station.getId())) 
							{				
								GasStation favGasStation = favouriteDao.queryForId(station.getId());
								favGasStation.setPrice(station.getPrice());
								favGasStation.setStand(station.getStand());
								favGasStation.setName(station.getName());
								if(location != null){
									float[] distResults = new float[2];  
									Location.distanceBetween(location.getLatitude(), location.getLongitude(), favGasStation.getLat(), favGasStation.getLon(), distResults);
						            if(distResults[0] > 0){
						            	double distance = distResults[0]/1000f;
						                double roundedDistance = Math.round(distance*10)/10d;
						                favGasStation.setCurrentDistance(String.valueOf(roundedDistance));
						            }	
								}
								
								// Marks the current favourite, plus every entry of favs with the
								// found id, as refreshed. This makes later iterations skip
								// stations this search already updated, even when the current
								// favourite was not itself among the results.
								gasStation.setRefreshed(true);
								for(GasStation gas : favs)
								{
									if(gas.getId() == station.getId())
									{
										gas.setRefreshed(true);
									}
								}
								
								favouriteDao.update(favGasStation);	
							}
						}
					}
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e){
					e.printStackTrace();		
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
    }
    
    /**
     * The stand and the price are parsed independently of each other, and only a successfully
     * parsed price leads to a database update.
     */
    private class RefreshStationPriceFromWapPageTask extends AsyncTask<GasStation, Void, Void>{

    	
    	private final String urlprefix = "http://wap.gas-tankstellen.de/detail.wml?";
    	
    	private Location location;
    	
		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have left its activity (a rotation, say) while the task ran.
			if (getActivity() == null) {
				return;
			}
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			fillWithItems();
		}
		
		@Override
		protected void onPreExecute() {
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			location = ((LpgMap)getActivity()).getMyLocation();
		}
		
		@Override
		protected Void doInBackground(GasStation... params) {
			GasStation gasStation = params[0];
			String url = urlprefix + "mode=" + gasStation.getFuelType().toLowerCase(Locale.getDefault()) + "&tanke=" + gasStation.getId();
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try{
				HttpResponse response = httpClient.execute(httpGet);
				String result = EntityUtils.toString(response.getEntity());
				result = result.replaceAll("\n", "");
				// When "Stand:" is missing, indexOf gives -1 and the start becomes 5, so the check
				// below tests for the marker itself and not only for the end position.
				int startOfStandString = result.indexOf("Stand:") + "Stand:".length();
				int endOfStandString = result.indexOf("<",  startOfStandString);
				// Without the marker or a "<" after it, the stand is left as it was.
				if(result.indexOf("Stand:") > -1 && endOfStandString > -1){
					String stand = result.substring(startOfStandString, endOfStandString);
					stand = stand.replaceAll("[^\\d.]", "");
					gasStation.setStand(stand);
				}
				
				int startOfPriceString = -1;
				int endOfPriceString = -1;
				// CNG stations look for "CNG: " and every other fuel type looks for "LPG: ". In
				// both cases the price ends at the first space after the marker.
				if(gasStation.getFuelType().equalsIgnoreCase("CNG")){
					startOfPriceString = result.indexOf("CNG: ");
					if(startOfPriceString > -1){
						endOfPriceString =  result.indexOf(" ", startOfPriceString + "CNG: ".length());
					}
				}else{
					startOfPriceString = result.indexOf("LPG: ");
					if(startOfPriceString > -1){
						// Both markers are five characters long, so "CNG: ".length() skips either
						// one, here and in the substring below.
						endOfPriceString =  result.indexOf(" ", startOfPriceString + "CNG: ".length());
					}
				}
				
				// endOfPriceString stays -1 when either the marker or the space after it is
				// missing, and then no price is parsed.
				if(endOfPriceString > -1){
					String price = result.substring(startOfPriceString + "CNG: ".length(), endOfPriceString);
					price = price.replaceAll("[^\\d.]", "");
					try
					{
						gasStation.setPrice(numberFormat.parse(price).doubleValue());
						if(location != null){
							float[] distResults = new float[2];  
							Location.distanceBetween(location.getLatitude(), location.getLongitude(), gasStation.getLat(), gasStation.getLon(), distResults);
				            if(distResults[0] > 0){
				            	double distance = distResults[0]/1000f;
				                double roundedDistance = Math.round(distance*10)/10d;
				                gasStation.setCurrentDistance(String.valueOf(roundedDistance));
				            }	
						}
						favouriteDao.update(gasStation);
					}
					catch(NumberFormatException nfEx)
					{
						Log.e(TAG, "Unable to convert price "+ price);
						nfEx.printStackTrace();
					} catch (SQLException e) {
						Log.e(TAG, "Unable to update station "+gasStation.getId());
						e.printStackTrace();
					} catch (ParseException e) {
						Log.e(TAG, "Unable to convert price "+ price);
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
    }
    
    /**
     * The US locale makes "." the decimal point whatever the device locale is. Both scraping tasks
     * share this instance.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
}
