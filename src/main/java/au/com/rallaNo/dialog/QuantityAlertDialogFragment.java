/*
 * Shows a titled message with one OK button that reports the press to the hosting activity. The
 * activity is captured as the listener in onAttach, and onCreateDialog reads the title and message
 * from the arguments and records the fragment tag so the activity can tell which dialog was
 * answered.
 */
package au.com.rallaNo.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class QuantityAlertDialogFragment extends DialogFragment {
	private static final boolean DEBUG = true;
	private static final String TAG = "AlertDialogFragment";

	public interface OnDialogButtonsClickedListener {
	    public void OnDialogFragmentButtonsClicked(DialogInterface dialog, int which, String tag);
	}

	/**
	 * Set in onAttach, which runs before onCreateDialog, so the OK handler always has a listener.
	 */
	OnDialogButtonsClickedListener mCallback;
	String tag = null;
	
	private String mTitle;
	private String mMessage;
	
	public QuantityAlertDialogFragment() {
	}

	// Title and message are kept in the arguments, so the dialog is restored with them.
	public QuantityAlertDialogFragment(String title, String message) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		setArguments(args);
	}
	
    @Override
    public void onAttach(org.holoeverywhere.app.Activity activity) {
        super.onAttach(activity);
        
        // Make sure that the hosting activity has implemented
        // the callback interface
        try {
	            // A host that does not implement the listener fails here with a ClassCastException
	            // naming the activity class.
	            mCallback = (OnDialogButtonsClickedListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the callback
            throw new ClassCastException(activity.getLocalClassName()
                    + " must implement OnDialogButtonsClickedListener");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mTitle = getArguments().getString("title");
		mMessage = getArguments().getString("message");

		// The tag given when the dialog was shown is passed back so one activity can handle
		// several of these dialogs.
		tag = this.getTag();
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setMessage(mMessage)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog, the button id and the tag go straight to the activity; any
						// follow-up after OK is left to the host.
						mCallback.OnDialogFragmentButtonsClicked(dialog, which, tag);
					}
				}).create();
		
		// A null or empty title falls back to "Alert".
		if (!TextUtils.isEmpty(mTitle)) {
			dialog.setTitle(mTitle);
		} else {
			dialog.setTitle("Alert");
		}
		
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (DEBUG)
			Log.d("AlertDialogFragment", "[onStart] The context is " + this.getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
