// Stand-in for the old Facebook SDK's FacebookError (a sign-in service): what the app's code uses.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
