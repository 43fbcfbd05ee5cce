/*
 * Concrete quantity-change dialog; all behaviour comes from QuantityChangeDialogFragmentBase.
 */
package au.com.rallaNo.dialog;

public class QuantityChangeDialogFragment extends QuantityChangeDialogFragmentBase {
}
