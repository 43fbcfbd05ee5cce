/*
 * Adds nothing of its own; all its behaviour comes from LoginActivityBase.
 */
package au.com.rallaNo;

public class LoginActivity extends LoginActivityBase {

	
}
