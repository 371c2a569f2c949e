/*
 * Keeps the stored alarms in one SQLite table, created on first open at version 1. getAllAlarms
 * reads every row into Dask_Alarm objects in column order, and deleteAlarm removes one row by id.
 * Each of the two methods opens the database through the helper and closes it before returning.
 */
package com.obnonix.fakecall.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnonix.fakecall.Model.Dask_Alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: the table of stored alarms. Its callers make a new helper for each
 * use, so each method closes the database when it is done.
 */
public class Dask_MyDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "fakecall.db";
    public static final String TABLE_ALARMS = "alarms";

    public Dask_MyDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is assigned by SQLite; every other column, time included, is stored as text.
        db.execSQL("CREATE TABLE " + TABLE_ALARMS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " number TEXT, photo TEXT, time TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Dask_Alarm> getAllAlarms() {
        List<Dask_Alarm> alarms = new ArrayList<>();
        // The column indices read below follow this SELECT list, so index 0 is id and 5 is type.
        // try-with-resources closes the cursor before close() shuts the database.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, name, number, photo, time, type FROM " + TABLE_ALARMS, null)) {
            while (c.moveToNext()) {
                alarms.add(new Dask_Alarm(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5)));
            }
        }
        close();
        return alarms;
    }

    public void deleteAlarm(int id) {
        // The id is bound as an argument; an id with no row deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE_ALARMS, "id = ?", new String[]{String.valueOf(id)});
        close();
    }
}
