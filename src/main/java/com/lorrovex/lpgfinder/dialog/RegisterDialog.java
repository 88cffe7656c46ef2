package com.lorrovex.lpgfinder.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.activity.RegisterActivity;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.lorrovex.lpgfinder.util.PriceSubmitter;

/**
 * DialogFragment asking the user to register the device
 * 
 * 
 */
public class RegisterDialog extends DialogFragment {

  /**
   * Only read by the "already registered" button, which needs it set before that tap.
   */
  private GasStation gasStation;

  /**
   * A flag that determines if we are calling {@link RegisterDialog} to update a price if we set it to
   * <code>false</code > we are confirming the current displayed price by calling
   * {@link PriceSubmitter} confirmPrice().
   */
  private boolean updatePrice;
  /**
   * Device udid. We are going to use it, if needed, to provide the user with the udid to register his
   * device's udid on the server
   */
  private String udid;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Recreated by the framework (after a rotation, say) without its station and udid: it closes.
    if (gasStation == null) {
      setShowsDialog(false);
      dismiss();
      return null;
    }

    View view = inflater.inflate(R.layout.register_alarmdialog, container);
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    TextView tv = (TextView) view.findViewById(R.id.register_dialog_tv);
    // udid must be set before the view is created; it is put in as it is.
    tv.setText(getActivity().getString(R.string.dialog_want_to_register).replace("@udid@", udid));
    initNoButton(view);
    initYesButton(view);
    initAlreadyRegisteredButton(view);
    return view;
  }

  /**
   * Init the yes button, which opens the registration screen
   * 
   * @param view
   *          View of the dialog
   */
  private void initYesButton(View view) {

    Button submitButton = (Button) view.findViewById(R.id.register_dialog_yes);
    submitButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
        getActivity().startActivity(registerIntent);
        // The registration screen is started before the dialog is dismissed, while getActivity()
        // still refers to the host.
        RegisterDialog.this.dismiss();
      }
    });
  }

  /**
   * Closes without storing anything, so no price is confirmed or sent.
   */
  private void initNoButton(View view) {

    Button cancelButton = (Button) view.findViewById(R.id.register_dialog_no);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // close the dialog
        RegisterDialog.this.dismiss();
      }
    });

  }

  /**
   * Marks the device as registered, closes the dialog, and then confirms or updates the price as
   * updatePrice selects. The preference is written before the submitter is created.
   */
  private void initAlreadyRegisteredButton(View view) {

    Button cancelButton = (Button) view.findViewById(R.id.register_dialog_account_present);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        /*
         * The user already has an active register. Hence we set the registered preference to true
         */
        MySharedPreferenceSingleton.getInstance(getActivity()).setRegistered(true);

        // close the dialog
        RegisterDialog.this.dismiss();

        /*
         * We proceed to confirm or update the set price to the server.
         */
        if (updatePrice)
          new PriceSubmitter(getActivity()).updatePrice(gasStation);
        else
          new PriceSubmitter(getActivity()).confirmPrice(gasStation);

      }
    });

  }

  public void setGasStation(GasStation gasStation) {
    this.gasStation = gasStation;
  }

  /**
   * Defaults to false, so unless this is called, the dialog confirms the current price.
   */
  public void setUpdatePrice(boolean isUpdatePrice) {
    this.updatePrice = isUpdatePrice;
  }

  public void setUdid(String udid) {
    this.udid = udid;
  }

}
