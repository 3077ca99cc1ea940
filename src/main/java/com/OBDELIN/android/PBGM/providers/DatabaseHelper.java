/*
 * Opens the Pbgm.db SQLite database and creates its only table, information, holding an id, a
 * type, a time string and a blood sugar integer. Any schema version change drops that table and
 * recreates it, so stored rows do not survive an upgrade.
 */
package com.OBDELIN.android.PBGM.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private final static String DATABASE_NAME = "Pbgm.db";
    /**
     * Raising this number makes onUpgrade run on databases created with an older value.
     */
    private final static int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // _ID comes from BaseColumns, so the key column is named _id, which the provider's
        // single-row selections rely on.
        String DATABASE_CREATE =
                "CREATE TABLE information (" +
                        InformationContract._ID          + " INTEGER PRIMARY KEY," +
                        "type"                           + " INTEGER," +
                        "time"                           + " STRING," +
                        "blood_sugar"                    + " INTEGER" +
                        " )";

        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS information");
        onCreate(database);
    }
}
