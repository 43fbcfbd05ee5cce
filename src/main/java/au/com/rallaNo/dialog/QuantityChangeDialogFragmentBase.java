/*
 * Asks the user for a new quantity, showing the current quantity and the minimum allowed.
 * onCreateDialog binds the target fragment as listener, reads "qty" and "minQty" from the
 * arguments and wires the update button to onClick. onClick rejects empty, zero or below-minimum
 * input with an error on the field, and otherwise dismisses and notifies the target fragment with
 * the button and the fragment tag.
 */
package au.com.rallaNo.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import au.com.rallaNo.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

public class QuantityChangeDialogFragmentBase extends DialogFragment
implements View.OnClickListener {
	static final boolean DEBUG = true;
	static final String TAG = "QuantityDialogFragment";
	
	public interface OnButtonsClickedListener {
	    public void OnDialogFragmentButtonsClicked(View view, String tag);
	}

	OnButtonsClickedListener mCallback;
    EditText et_quantity;
    Button btn_update;
    TextView tv_change_note;
    String tag = null;
    
    /**
     * Replaced by the "minQty" argument in onCreateDialog; Bundle.getInt returns 0 when that key
     * is absent.
     */
    int minQty = 1;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),2);
        LayoutInflater inflater = (LayoutInflater)getActivity().getLayoutInflater();
        

        try {
	        // Make sure that the target fragment  has implemented
	        // the callback interface
	            mCallback = (OnButtonsClickedListener) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment does not implement the callback
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement OnButtonsClickedListener");
        }
        
        View view = inflater.inflate(R.layout.cart_detail_quantity_dialog, null);
        builder.setView(view);
        
        tv_change_note = (TextView) view.findViewById(R.id.tv_change_note);

        tag = this.getTag();
        Bundle arg = this.getArguments();
        
        int qty = arg.getInt("qty");

        minQty = arg.getInt("minQty");   
        
		// The note is the hint prefix followed by the minimum; for example, minQty 3 gives the
		// prefix text ending in 3.
		StringBuffer hint = new StringBuffer(getResources().getString(R.string.quantity_change_dialog_hint_part1));
		hint.append(minQty);
		
		tv_change_note.setText(hint.toString());
        
        et_quantity = (EditText) view.findViewById(R.id.et_quantity);
        // The current quantity pre-fills the field, for example qty 2 shows "2".
        et_quantity.setText(""+qty);
        
        btn_update = (Button) view.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(this);
        
        return builder.create();
    }
	
    
    
    @Override
    public void onClick(View v) {
    	
    	// Checks run in order: empty text, then zero, then below minQty. For example, with minQty
    	// 3, "2" shows the minimum-quantity error and "5" dismisses and calls back.
    	if (!TextUtils.isEmpty(et_quantity.getText().toString()))  {
    		if (Integer.valueOf(et_quantity.getText().toString()).intValue() != 0) {
    			if (Integer.parseInt(et_quantity.getText().toString()) < minQty) {
    				et_quantity.setError(getResources().getString(R.string.min_quantity_dialog_msg));
    			} else {
	    			this.dismiss();
	    			// The clicked update button is passed, not the entered number, so the target
	    			// reads the quantity itself.
	    			mCallback.OnDialogFragmentButtonsClicked(v, tag);
    			}
    			
    		} else {
    			et_quantity.setError(getResources().getString(R.string.error_change_quantity_input));
    		}
    	} else {
    		et_quantity.setError(getResources().getString(R.string.error_change_quantity_input));
    	}
    	
    }       
}
