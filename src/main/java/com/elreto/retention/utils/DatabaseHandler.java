/*
 * Keeps provinces and cities in an SQLite database file named mcpDB and reads them back as lists
 * of names. The helper creates the provinces and cities tables on first open, and onUpgrade drops
 * those two tables and builds them again. Each add and get method opens its own connection through
 * the helper, runs one insert or query, and closes it before returning, so no open handle is
 * shared between calls. The get methods collect column index 1 of each row, which is the name
 * column in both created tables.
 */
package com.elreto.retention.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on existing installs, which discards
     * every stored province and city.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mcpDB";
    private static final String TABLE_CITIES = "cities";
    private static final String TABLE_PROVINCES = "provinces";
    private static final String TABLE_WORLD_CITY = "worldcities";
    private static final String TABLE_US_STATE = "us_states";
    private static final String TABLE_US_CITY = "us_cities";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PROV_ID = "prov_id";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as both
        // add methods do. prov_id links a city to a province number but carries no foreign-key
        // constraint.
        String CREATE_CITY_TABLE = "CREATE TABLE " + TABLE_CITIES + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_PROV_ID + " INTEGER" + ")";
        db.execSQL(CREATE_CITY_TABLE);
        String CREATE_PROVINCE_TABLE = "CREATE TABLE " + TABLE_PROVINCES + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT" + ")";
        db.execSQL(CREATE_PROVINCE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROVINCES);

        // Create tables again
        onCreate(db);
    }

// Adding new City
    public void addCity(City city) {
        // The City's own id is not written, so the table picks the row id. insert reports a
        // failure by returning -1 instead of throwing, and this method returns nothing either way.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_NAME, city.getName());
        values.put(KEY_PROV_ID, city.getProvNumber());

        // Inserting Row
        db.insert(TABLE_CITIES, null, values);

        // After this close, the next call reopens the database through the helper.
        db.close(); // Closing database connection
    }

    public void addProvince(Province province) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Only the name is stored, so any id set on the Province object is ignored.
        values.put(KEY_NAME, province.getProvince());

        // Inserting Row
        db.insert(TABLE_PROVINCES, null, values);
        db.close(); // Closing database connection
    }

    // Getting All Provinces
    public List<String> getAllProvince() {
        List<String> provinceList = new ArrayList<String>();

        String selectQuery = "SELECT  * FROM " + TABLE_PROVINCES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Index 1 is name, because id is column 0. An empty table skips the loop and
                // returns an empty list.
                provinceList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return provinceList;
    }

    // Getting All Cities
    public List<String> getAllCity(int prov_num) {
        List<String> cityList = new ArrayList<String>();

        // The int is concatenated into the SQL, so 3 gives WHERE prov_id = 3. A province number
        // with no cities returns an empty list.
        String selectQuery = "SELECT  * FROM " + TABLE_CITIES + " WHERE " + KEY_PROV_ID + " = " + prov_num;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                cityList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return cityList;
    }

    // Getting All US Cities
    public List<String> getAllStateCity(int state_code) {
        List<String> cityUSList = new ArrayList<String>();

        // The code is written as a quoted literal, so 5 becomes state_code = "5". Rows are sorted
        // by name.
        String selectQuery = "SELECT  * FROM " + TABLE_US_CITY + " WHERE state_code = \"" + state_code + "\" ORDER BY name ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                cityUSList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return cityUSList;
    }

    // Getting All US States
    public List<String> getAllState() {
        List<String> stateList = new ArrayList<String>();

        // There is no ORDER BY, so states come back in the order the table yields them.
        String selectQuery = "SELECT  * FROM " + TABLE_US_STATE;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                stateList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return stateList;
    }
}
