// Stand-in for the old Facebook SDK's DialogError (a sign-in service): what the app's code uses.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
