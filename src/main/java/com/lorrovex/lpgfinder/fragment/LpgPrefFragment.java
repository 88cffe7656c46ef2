/*
 * Shows the settings screen from preflayout. On every onStart, refreshSettings copies each stored
 * preference into its check box or toggle and attaches a PrefCheckBoxListener to it. The
 * navigation app and the device id are shown as text. Tapping the navigation text opens
 * NavigationDialog, and long-pressing the id opens UdidDialog, each given the TextView it belongs
 * to. refreshSettings reads getView() and sharedPref, so it needs onCreateView to have run and the
 * view to still exist.
 */
package com.lorrovex.lpgfinder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.dialog.NavigationDialog;
import com.lorrovex.lpgfinder.dialog.UdidDialog;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.lorrovex.lpgfinder.util.PrefCheckBoxListener;

public class LpgPrefFragment extends Fragment {

    /**
     * Set in onCreateView; refreshSettings would fail on it before then.
     */
    private MySharedPreferenceSingleton sharedPref;


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.preflayout, container, false);

        sharedPref = MySharedPreferenceSingleton.getInstance(getActivity());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, so the boxes reflect preferences changed elsewhere while the screen
        // was hidden.
        refreshSettings();
    }

    public void refreshSettings() {

        // Order matters by CompoundButton rules. When setChecked comes before the listener is
        // attached, the new listener is not called. When it comes after, the new listener is
        // called if the box's state actually changes. The blocks below use both orders.
        if (sharedPref.isSearchOnStartup()) {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSearchOnStart_cb);
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSearchOnStart_cb);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
            cb.setChecked(false);
        }


        if (sharedPref.isSearchDailyStations()) {
            final CheckBox cb = (CheckBox) getView().findViewById(
                    R.id.prefSearchDailyCB);
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(
                    R.id.prefSearchDailyCB);
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        }

        if (sharedPref.isSearch24hStations()) {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSearch24hCB);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
            cb.setChecked(true);
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSearch24hCB);
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        }

        if (sharedPref.isSearchRozStations()) {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSearchRozCB);
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSearchRozCB);
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        }

        if (sharedPref.isShowTrafficInformation()) {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefShowTrafficInfo);
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefShowTrafficInfo);
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        }

        // Checked means the stored gas type is LPG; unchecked means the other type.
        final ToggleButton gasTypeBtn = (ToggleButton) getView().findViewById(R.id.prefSearchGasType_tb);

        if (sharedPref.isLpgType()) {
            gasTypeBtn.setChecked(true);
        } else {
            gasTypeBtn.setChecked(false);
        }
        // The toggle gets the same listener type as the check boxes, attached after its state is
        // set.
        gasTypeBtn.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));

        final TextView navigation_tv = (TextView) getView().findViewById(R.id.navigation_tv);

        // An empty stored name keeps the layout's default text.
        if (!sharedPref.getNavigationApp().equals("")) {
            navigation_tv.setText(sharedPref.getNavigationApp());
        }

        navigation_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                NavigationDialog navigationDialog = new NavigationDialog();
                // Passes no station and hands this TextView to the dialog through setPrefTv.
                navigationDialog.setGasStation(null);
                navigationDialog.setPrefTv(navigation_tv);
                navigationDialog.show(fragmentManager, "NavigationDialog");
            }
        });

        if (sharedPref.isSubmitStats()) {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSubmitStats);
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefSubmitStats);
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        }

        if (sharedPref.isIgnoreDefectStations()) {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefIgnoreDefectStations);
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        } else {
            final CheckBox cb = (CheckBox) getView().findViewById(R.id.prefIgnoreDefectStations);
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new PrefCheckBoxListener(getActivity()));
        }

        // Read once per refresh; later changes show only after the next refresh or through the
        // dialog's TextView.
        final String udid = sharedPref.getUdid();
        final TextView udid_tv = (TextView) getView().findViewById(
                R.id.pref_udid_tv);

        udid_tv.setText(udid);

        // Long press opens the UDID dialog
        udid_tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getActivity()
                        .getSupportFragmentManager();
                UdidDialog udidDialog = new UdidDialog();
                // Hands the dialog the TextView showing the id.
                udidDialog.setFragmentTextView(udid_tv);
                udidDialog.show(fm, "UdidDialog");
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }

        });

    }
}
