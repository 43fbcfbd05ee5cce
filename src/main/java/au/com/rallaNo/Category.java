package au.com.rallaNo;

/**
 * A deal or exhibitor category, the element type of the category lists Globals holds.
 */
public class Category {
}
