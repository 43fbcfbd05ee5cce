/*
 * Shows a simple message dialog with a single OK button. The title and message go into the
 * fragment arguments at construction and are read back when the dialog is built.
 */
package au.com.rallaNo.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

	private static final boolean DEBUG = true;
	private static final String TAG = "AlertDialogFragment";

	private String mTitle;
	private String mMessage;
	
	public AlertDialogFragment() {
	}

	// Title and message are kept in the arguments, so the dialog is restored with them.
	public AlertDialogFragment(String title, String message) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reading from the arguments rather than from constructor fields means the values survive
		// fragment recreation.
		mTitle = getArguments().getString("title");
		mMessage = getArguments().getString("message");
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setMessage(mMessage)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only closes the dialog and reports nothing to the caller.
						dialog.dismiss();
					}

				}).create();
		
		// A null or empty title falls back to "Alert"; for example, new AlertDialogFragment(null,
		// "Saved") shows the title "Alert".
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
