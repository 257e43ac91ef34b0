/*
 * Dialog fragment that asks for an amount in one currency, converts it with the rate passed in its
 * arguments and hands the result to CurrencyActivity. The activity opens it only after
 * tryAcquireUpdate succeeds and puts 'rate' and 'currencycode' in the arguments. onCreateDialog
 * reads them, OK or the keyboard's Done or Enter run onClick, and onDestroyView gives the update
 * flag back.
 */
package ixnovel.qqcurrencyconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class AmountDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener, TextView.OnEditorActionListener {
	private final String TAG;
	/**
	 * Boxed because the arguments hold it as a Double; it stays null until onCreateDialog runs.
	 */
	private Double rate;
	private String currencyCode;
	private View inputView;
	private EditText amountField;
	
	public AmountDialog() {
		TAG = "QQCuAmount";
		rate = null;
		currencyCode = null;
		inputView = null;
		amountField = null;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the soft keyboard open so the amount can be typed at once.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		rate = (Double) getArguments().get("rate");
		currencyCode = getArguments().getString("currencycode");
		
		inputView = inflater.inflate(ixnovel.qqcurrencyconverter.R.layout.amountinput, null);
		
		builder.setView(inputView)
		       .setMessage(ixnovel.qqcurrencyconverter.R.string.dialog_amount_input)
		       .setPositiveButton(ixnovel.qqcurrencyconverter.R.string.ack, this)
		       .setNegativeButton(ixnovel.qqcurrencyconverter.R.string.cancel, 
		    		   new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// cancel from dismiss buttons
						}
		    		   });
		
		amountField = (EditText) inputView.findViewById(ixnovel.qqcurrencyconverter.R.id.amount);
		// Lets the keyboard's action key submit without pressing OK; see onEditorAction.
		amountField.setOnEditorActionListener(this);
		
		return builder.create();
	}
	
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Also called with a null dialog from onEditorAction, so neither argument is read. The typed
	 * value is divided by the rate: 100 at rate 4 gives 25, which is passed along with the typed
	 * 100 and the code. Text that does not parse is only logged, and a zero rate applies nothing.
	 */
	public void onClick(DialogInterface dialog, int which) {
		try{
			Double ent = Double.parseDouble(amountField.getText().toString());
			if(rate.doubleValue() != 0.0){ // includes negative numbers which is fine
				((CurrencyActivity) getActivity()).applyAmount(CurrencyAmount.convert(ent, rate), ent, currencyCode);
			}
			Log.i(TAG, "Parseable number was given: " + ent);
	    } catch(NumberFormatException numberFmt) {
	    	Log.w(TAG, "Shady number was given, will fail: " + amountField.getText().toString());
	    }
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Done, Enter or numpad Enter applies the amount as OK would, once: a key's up event is left.
		if((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
				&& (EditorInfo.IME_ACTION_DONE == actionId
				|| (event != null
				&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)))) {
			onClick(null, 0);
			// The OK button closes the dialog by itself, but the keyboard path has to dismiss it
			// here.
			dismiss();
			
			result = true;
		}
		return result;
	}

	@Override
	public void onDestroyView() {
		// Frees the slot taken in onItemClick so the next row click can open a dialog; skipped
		// when the fragment is already detached.
		if(getActivity() != null)
			((CurrencyActivity)getActivity()).releaseUpdate();
		
		super.onDestroyView();
	}
}
