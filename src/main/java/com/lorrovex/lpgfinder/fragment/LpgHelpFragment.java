/*
 * A fragment with no logic of its own that inflates the help layout. Passing false for
 * attachToRoot leaves attaching the view to the fragment manager.
 */
package com.lorrovex.lpgfinder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrovex.lpgfinder.activity.R;

/**
 * The help view: a short text about the app's views.
 */
public class LpgHelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.help, container, false);
	}
}
