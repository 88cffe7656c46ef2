/*
 * Shows six actions for one station, and every click runs one action and then dismisses the
 * dialog. Navigate uses the navigation app stored in preferences, or opens NavigationDialog when
 * none is stored yet. Show route opens a maps URL from the current location, copy puts the address
 * on the clipboard, and favorite toggles a database row and, when a view is set, its favorite
 * toggle button. Confirm and set price hand the station to a new PriceSubmitter.
 */
package com.lorrovex.lpgfinder.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.db.DatabaseHelper;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.Helper;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.lorrovex.lpgfinder.util.PriceSubmitter;

import java.sql.SQLException;

/**
 * Action menu for one station. Context, gasStation and helper must be set before showing, because
 * they are used without null checks; recreated without them, it closes. View and location may
 * stay null.
 */
public class ListViewDialog extends DialogFragment {

	private Context context;
	private GasStation gasStation;
	private DatabaseHelper helper;
	private View view;	
	private Location location;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Recreated by the framework (after a rotation, say) without the setters' values: the
		// dialog has no station to act on, so it closes.
		if (gasStation == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		// Inflate the layout container
        View view = inflater.inflate(R.layout.listview_options_dialog, container);
        // requestFeature has to run before the dialog shows its content; Android rejects it after
        // that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        TextView title = (TextView)view.findViewById(R.id.listview_options_dialog_title);
        title.setText(gasStation.getName());
        
        // Index order here must match the position checks in the click listener; change both
        // together.
        final String[] OPTIONS = {context.getString(R.string.navigate_item), context.getString(R.string.show_route), context.getString(R.string.copy_adress_item),
        		context.getString(R.string.mark_favorite_item), context.getString(R.string.confirm_price_item), context.getString(R.string.set_price_item)};
        
		ImageButton button = (ImageButton)view.findViewById(R.id.listviewDialog_close);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});  
		
		ListView listView = (ListView)view.findViewById(R.id.listview_options_dialog_listview);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_listview_item, OPTIONS));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				if(position == 0)
				{
					MySharedPreferenceSingleton shPref = MySharedPreferenceSingleton.getInstance(getActivity());
					
					// An empty stored app means none has been chosen; NavigationDialog then asks,
					// stores the choice and navigates. prefTv is null because there is no
					// preference label to update.
					if(shPref.getNavigationApp().equals(""))
					{		
						FragmentManager fragmentManager = getFragmentManager();
						NavigationDialog navigationDialog = new NavigationDialog();
						navigationDialog.setGasStation(gasStation);
						navigationDialog.setPrefTv(null);
						navigationDialog.show(fragmentManager, "NavigationDialog");
					}
					else
					{
						Helper.navigateToStation(context, gasStation, shPref.getNavigationApp());
					}
				}
				else if(position == 1)
				{
					showRoute(gasStation);
				}
				else if(position == 2)
				{
					copyToClipboard(gasStation);
				}
				else if(position == 3)
				{
					markAsFavorite(gasStation);
				}
				else if(position == 4)
				{
					confirmPrice(gasStation);
				}
				else if(position == 5)
				{
					updatePrice(gasStation);
				}
				// Runs for every position, so this dialog closes even while NavigationDialog
				// opens.
				dismiss();
			}
			
		});
		
		return view;
	}
	
	public void setLocation(final Location location)
	{
		this.location = location;		
	}
	
	public void setView(final View view)
	{
		this.view = view;		
	}
	
	public void setDatabaseHelper(DatabaseHelper helper)
	{
		this.helper = helper;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
		
	public void setGasStation(GasStation gasStation)
	{
		this.gasStation = gasStation;
	}
	
	private void markAsFavorite(final GasStation gasStation) {
	
		// Without a view, only the database is toggled. With a view, the favorite_button toggle is
		// kept in step; if the view lacks that button, nothing changes at all.
		if(view == null)
		{
			try {
				// Lookup is by station id: an existing row is deleted, otherwise one is created,
				// so each call flips the state.
				if (helper.getFavouriteDao().idExists(gasStation.getId())) {
					helper.getFavouriteDao().delete(gasStation);	
				}
				else {
					helper.getFavouriteDao().createIfNotExists(gasStation);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else
		{
			ToggleButton tb = (ToggleButton)view.findViewById(R.id.favorite_button);
			
			if(tb != null)
			{
				try {
					if (helper.getFavouriteDao().idExists(gasStation.getId())) {
						helper.getFavouriteDao().delete(gasStation);		
						
						if(tb.isChecked())
						{
							tb.setChecked(false);
						}
					}
					else {
						helper.getFavouriteDao().createIfNotExists(gasStation);
						
						if(!tb.isChecked())
						{
							tb.setChecked(true);
						}
					}
				} catch (SQLException e) {}
			}
		}
	}
    
	public void copyToClipboard(final GasStation gasStation) {
    	
    	// Address is "street, city", for example "Main St 1, Springfield".
    	String adress = gasStation.getStreet() + ", " + gasStation.getCity();
    	
    	// The ClipData clipboard API exists from API 11; older devices use the text
    	// ClipboardManager instead.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    	    ClipData clip = ClipData.newPlainText("adress", adress);
    	    clipboard.setPrimaryClip(clip);
    	} else {
    		android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    		clipboardManager.setText(adress);
    	}
    	
        Toast.makeText(context, context.getString(R.string.adress_copied_to_clipboard), Toast.LENGTH_SHORT).show();    	
    }
    
    private void confirmPrice(final GasStation gasStation) {
    	// A new PriceSubmitter tied to the hosting activity is created for each action.
    	PriceSubmitter priceSubmitter = new PriceSubmitter(getActivity());
    	priceSubmitter.confirmPrice(gasStation);
    }
    
    private void updatePrice(final GasStation gasStation) {
    	
    	PriceSubmitter priceSubmitter = new PriceSubmitter(getActivity());
    	priceSubmitter.updatePrice(gasStation);
    }
    
    private void showRoute(final GasStation gasStation)
    {
		// Without a location there is no start point, so a toast is shown instead.
		if(location == null)
		{
			Toast.makeText(context, context.getString(R.string.unable_to_determine_location), Toast.LENGTH_SHORT).show();
			dismiss();
		}
		else
		{
			// saddr carries "lat, lon" and daddr the URI-encoded address; spaces become %20 and
			// commas %2C.
			Intent intent = new Intent(Intent.ACTION_VIEW, 
			Uri.parse("http://maps.google.com/maps?saddr=" + location.getLatitude() + ", " +location.getLongitude() + "&daddr=" +  Uri.encode(gasStation.getStreet() + ", " + gasStation.getCity())));
			// NEW_TASK allows starting the activity from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);				
		}
    }
}
