package com.lorrovex.lpgfinder.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;

/**
 * Custom udid dialog (see {@link DialogFragment})
 * 
 */
public class UdidDialog extends DialogFragment implements OnClickListener {

  private EditText udidEditText;

  /**
   * A TextView that will hold the device udid
   */
  private TextView fragmentTextView;

  /**
   * DialogFragment needs a public no-argument constructor so the framework can recreate it.
   */
  public UdidDialog() {
    // Empty constructor required for DialogFragment
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.udid_layout, container);
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    Button okButton = (Button) view.findViewById(R.id.udid_layout_button_ok);
    okButton.setOnClickListener(this);

    udidEditText = (EditText) view.findViewById(R.id.editText1);
    udidEditText.requestFocus();

    // Pre-fills the field with the stored udid.
    final String currentUDID = MySharedPreferenceSingleton.getInstance(getActivity()).getUdid();
    udidEditText.setText(currentUDID);

    return view;
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
    case R.id.udid_layout_button_ok:

      changeUDID();

      break;

    default:
      break;
    }
  }

  /**
   * Stores the entered udid if it is longer than 8 characters
   */
  private void changeUDID() {

    // After trimming, at least 9 characters are needed. For example, "12345678" has 8 and is
    // rejected. The trimmed value is what gets stored.
    if (udidEditText.getText().toString().trim().length() > 8) {

      final String newUDID = udidEditText.getText().toString().trim();

      // store the new udid
      MySharedPreferenceSingleton.getInstance(getActivity()).setUdid(newUDID);

      // update activity's textView
      fragmentTextView.setText(newUDID);

      dismiss();
    } else {
      // show a too-short udid message
      Toast.makeText(getActivity(),
          getActivity().getString(R.string.udid_minimum_length_not_reached), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * @param textView
   *          the {@link #fragmentTextView} to set
   */
  public void setFragmentTextView(TextView textView) {
    this.fragmentTextView = textView;
  }

}
