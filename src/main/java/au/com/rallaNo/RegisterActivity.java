/*
 * Runs RegisterActivityBase's behaviour unchanged under this concrete activity name.
 */
package au.com.rallaNo;

public class RegisterActivity extends RegisterActivityBase {
}
