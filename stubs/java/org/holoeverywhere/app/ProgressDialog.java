// Stand-in for HoloEverywhere's ProgressDialog (library not served by any registry): only the
// members this app calls. An alert dialog whose content is a progress bar under the message.
package org.holoeverywhere.app;

import android.content.Context;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {
	private final ProgressBar mProgressBar;

	public ProgressDialog(Context context) {
		super(context);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		setView(mProgressBar);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.show();
		return dialog;
	}

	public void setIndeterminate(boolean indeterminate) {
		mProgressBar.setIndeterminate(indeterminate);
	}

	public void setProgress(int value) {
		mProgressBar.setProgress(value);
	}
}
