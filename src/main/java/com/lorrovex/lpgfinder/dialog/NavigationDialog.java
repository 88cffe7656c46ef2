/*
 * Lets the user pick a navigation app from the installed ones, found by querying a fixed set of
 * intents, plus a Google Navigation entry that is always present. The pick is stored as a
 * preference by its label. It is shown in prefTv when that view is set, and navigation to
 * gasStation starts when a station is set. Both setters are optional; the candidate intents are
 * built once per instance on first use.
 */
package com.lorrovex.lpgfinder.dialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.Helper;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;

import java.util.HashMap;

public class NavigationDialog  extends DialogFragment{

	private GasStation gasStation;
	private TextView prefTv;
	Intent[] explicitIntents;
	/**
	 * Only activities that declare CATEGORY_DEFAULT match the queries.
	 */
	final int defaultFlag = PackageManager.MATCH_DEFAULT_ONLY; 
	
	public void setGasStation(GasStation gasStation) {
		this.gasStation = gasStation;
	}
	
	public void setPrefTv(TextView prefTv) {
		this.prefTv = prefTv;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout container
		View view = inflater.inflate(R.layout.listview_options_dialog,
				container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		TextView title = (TextView) view
				.findViewById(R.id.listview_options_dialog_title);
		title.setText(getActivity().getString(R.string.choose_navigation));

		ImageButton button = (ImageButton) view
				.findViewById(R.id.listviewDialog_close);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		
		// Keyed by visible label, so two activities with the same label appear once; the value is
		// the intent's index, or -1 for Google Navigation.
		HashMap<String, Integer> navigationApps = new HashMap<String, Integer>(); 
		
		PackageManager currentPM = getActivity().getPackageManager();
		
		for(int i = 0; i < getExplicitIntents().length; i++)
		{
			// An entry may be null, since getLaunchIntentForPackage returns null for packages that
			// are not installed; a failing query is caught, and the loop moves on to the next
			// intent.
			Intent navigationAppIntent = explicitIntents[i];
			
			try
			{
				for(ResolveInfo explicitActivityInfo : currentPM.queryIntentActivities(navigationAppIntent, defaultFlag))
				{
					try
					{
						navigationApps.put(explicitActivityInfo.loadLabel(currentPM).toString(), i);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// Google Navigation is always offered
		navigationApps.put("Google Navigation", -1);
		
		// HashMap key order is unspecified, so the list order need not follow the intent order.
		String[] navAppsArray = navigationApps.keySet().toArray(new String[navigationApps.keySet().size()]);
						
		ListView listView = (ListView) view.findViewById(R.id.listview_options_dialog_listview);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_listview_item, navAppsArray));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the label from the clicked row; ArrayAdapter needs dialog_listview_item to
				// be a TextView, which makes this cast hold.
				String navigationApp = ((TextView)view).getText().toString();
	
				// Once a non-empty label is stored, ListViewDialog navigates directly and skips
				// this dialog.
				MySharedPreferenceSingleton.getInstance(getActivity()).setNavigationApp(navigationApp);
				
				if(prefTv != null)
				{
					prefTv.setText(navigationApp);	
				}
				
				if(gasStation != null)
				{
					Helper.navigateToStation(getActivity(), gasStation, navigationApp);
				}
				
				dismiss();
			}
			
		});
		
		return view;		
	}

	/**
	 * Built on the first call and cached in explicitIntents; later calls reuse the array.
	 */
	private Intent[] getExplicitIntents() {
		
		if(explicitIntents == null)
		{
			
			PackageManager currentPM = getActivity().getPackageManager();

			explicitIntents = new Intent[] { 
					new Intent("android.intent.action.navigon.START_PUBLIC"),
					currentPM.getLaunchIntentForPackage("com.navigon.navigator"),
					currentPM.getLaunchIntentForPackage("com.sygic.aura"),
					currentPM.getLaunchIntentForPackage("com.waze"),
					currentPM.getLaunchIntentForPackage("com.mapfactor.navigator"),
					currentPM.getLaunchIntentForPackage("com.tomtom.europe"),
					currentPM.getLaunchIntentForPackage("com.tomtom.gplay.navapp")
				};
		}
		
		return explicitIntents;
	}


}
