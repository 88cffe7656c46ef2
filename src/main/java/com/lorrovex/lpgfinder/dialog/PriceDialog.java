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

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.util.PriceSubmitResult;
import com.lorrovex.lpgfinder.util.PriceSubmitter;

/**
 * DialogFragment to provide the price input from the user
 * 
 * 
 */
public class PriceDialog extends DialogFragment {

  private EditText newPriceET;
  private GasStation gasStation;

  /** Price submission feedback. */
  private PriceSubmitResult priceSubmitResult = new PriceSubmitResult("", "", 1);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Recreated by the framework (after a rotation, say) without its station: it closes.
    if (gasStation == null) {
      setShowsDialog(false);
      dismiss();
      return null;
    }
    View view = inflater.inflate(R.layout.price_layout2, container);
    // Hides the title bar. The feature has to be requested before the dialog's content is added,
    // which is why this happens in onCreateView.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    newPriceET = (EditText) view.findViewById(R.id.priceEditText);
    // gasStation has to be set through setGasStation before the dialog is shown, since the field
    // starts out null.
    newPriceET.setText(String.valueOf(gasStation.getPrice()));

    initCancelButton(view);
    initSubmitButton(view);
    return view;
  }

  public void setGasStation(GasStation gasStation) {
    this.gasStation = gasStation;
  }

  /**
   * Init the submit button, which confirms the current price or sends a new one
   * 
   * @param view
   *          View of the dialog
   */
  private void initSubmitButton(final View view) {

    Button submitButton = (Button) view.findViewById(R.id.PriceSubmitButton);
    submitButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        if (newPriceET != null) {
          String msgToAdmin="";
          // The message field is optional. If the layout lacks it, an empty message goes with the
          // price.
          EditText msgEditText=(EditText)view.findViewById(R.id.price_layout_msg_edittext); 
          if(msgEditText !=null)
            msgToAdmin=msgEditText.getText().toString();
          
          // user updating existing price or reporting a new price
          String newPrice = newPriceET.getText().toString();

          // The prices are compared as text. Any edit, even one that gives the same number in
          // another form, counts as a new price.
          if (String.valueOf(gasStation.getPrice()).equals(newPrice)) {
            try {
              // user confirmed current price
              new PriceSubmitter(getActivity()).confirmPrice(gasStation);
              // close the dialog
              dismiss();
            } catch (Exception e) {
              // On failure the dialog stays open and the error is only stored in
              // priceSubmitResult.
              priceSubmitResult = new PriceSubmitResult(
                  getActivity().getString(R.string.error_title), getActivity()
                      .getString(R.string.error_updating_price), -8);
            }
          } else {
            // The field's raw text is passed as the new price.
            new PriceSubmitter(getActivity()).sendNewPrice(gasStation, newPrice,msgToAdmin);
            // close the dialog
            dismiss();
          }

        }
      }
    });

  }

  /**
   * Init the cancel button
   * 
   * @param view
   *          View received via
   *          {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
   */
  private void initCancelButton(final View view) {

    Button cancelButton = (Button) view.findViewById(R.id.PriceCancelButton);
    cancelButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // close the dialog
        dismiss();
      }
    });

  }

}
