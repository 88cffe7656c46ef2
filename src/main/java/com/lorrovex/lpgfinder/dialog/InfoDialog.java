/*
 * A dialog fragment that shows a title and a message, both set before it is shown, with one OK
 * button that only closes it.
 */
package com.lorrovex.lpgfinder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorrovex.lpgfinder.activity.R;

/**
 * Shows the price server's answer: its title, its text and a button to close.
 */
public class InfoDialog extends DialogFragment {

	/**
	 * Plain fields filled through the setters before show(); they are not part of the fragment's
	 * saved state.
	 */
	private String title;
	private String text;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null listener on the positive button leaves it to AlertDialog's default, which
		// dismisses the dialog.
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text)
				.setPositiveButton(R.string.btn_ok, null).create();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}
}
