package au.com.rallaNo.db;

import android.provider.BaseColumns;

/**
 * The contract table for {@link au.com.rallaNo.db} to communicate the structure of
 * the Deal Table.
 *
 */
public final class DealEntryTable implements BaseColumns {
    
    /**
     * These names must match the CREATE TABLE in DbOpenHelper; BaseColumns._ID is not a declared
     * column there.
     */
    public static final String TABLE_NAME = "dealEntry";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_DEAL_ID = "did";
    public static final String COLUMN_NAME_PRICE = "price";

}
