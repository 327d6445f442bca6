/*
 * Opens the app's local SQLite database and defines its one table, version, where other classes
 * append a row with a status integer each time the user makes a consent choice.
 */
package com.bralelin.qsrj;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "qsrj";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The status column has no default value and is filled with 0 or 1 by callers, while the
        // AUTOINCREMENT id lets readers find the newest row by ordering on id.
        final String sql_create_version_table = "CREATE TABLE version (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,status INTEGER DEFAULT NULL)";
        sqLiteDatabase.execSQL(sql_create_version_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version increase throws away every stored consent row and rebuilds an empty table,
        // so MainActivity treats the next start as a first launch.
        if (newVersion > oldVersion) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS version");
            onCreate(sqLiteDatabase);
        }
    }
}
