/*
 * Creates and versions the local SQLite database that holds deal rows, using the column names from
 * DealEntryTable. The framework calls onCreate on first open and onUpgrade or onDowngrade when
 * DATABASE_VERSION differs from the stored version.
 */
package au.com.rallaNo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "showzapp.db";
	private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    
    /**
     * The deal id column is the primary key, so inserting a second row with the same id fails;
     * name and price are also stored as text.
     */
    private static final String SQL_CREATE_DEAL_TABLE =
        "CREATE TABLE " + DealEntryTable.TABLE_NAME + " (" +
        DealEntryTable.COLUMN_NAME_DEAL_ID + " TEXT PRIMARY KEY, " +
        DealEntryTable.COLUMN_NAME_NAME + " TEXT" + COMMA_SEP +
        DealEntryTable.COLUMN_NAME_PRICE + " TEXT )";
    
    private static final String SQL_DELETE_DEAL_ENTRIES =
        "DROP TABLE IF EXISTS " + DealEntryTable.TABLE_NAME;
    
	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_DEAL_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_DEAL_ENTRIES);
        // Dropping before recreating is required because CREATE TABLE without IF NOT EXISTS fails
        // when the table is still present.
        onCreate(db);
	}

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades are routed to the upgrade path, so a lower version also wipes and rebuilds
        // the table instead of hitting the framework's default failure.
        onUpgrade(db, oldVersion, newVersion);
    }

}
