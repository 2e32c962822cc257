/*
 * Opens or creates the smartsensor.db SQLite database at version 1, whose single savedata table
 * holds named real values with a text time.
 */
package com.MelvaTec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SensorDbHelper extends SQLiteOpenHelper {
    public SensorDbHelper(Context context) {
        super ( context, DATABASE_NAME, null, 1 );
            }
    
    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL ( "CREATE TABLE savedata (_id INTEGER PRIMARY KEY,name TEXT NOT NULL, value REAL NOT NULL, time TEXT NOT NULL  );" );
                   }
    
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty through onCreate, so every
        // stored row is lost.
        database.execSQL ( "DROP TABLE IF EXISTS savedata" );
        onCreate ( database );
             }
    
    private static final String DATABASE_NAME = "smartsensor.db";
}
