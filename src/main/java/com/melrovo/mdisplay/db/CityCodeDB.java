package com.melrovo.mdisplay.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Queries of the region database (assets/data.db): provinces, the cities of a province and the
 * districts of a city, each as a cursor with the columns id and name.
 */
public class CityCodeDB {

    private Context context;

    public CityCodeDB(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDatabase(String name) {
        return AssetsDatabaseManager.getDatabase(context, name);
    }

    public Cursor getAllProvince(SQLiteDatabase db) {
        return db.rawQuery("SELECT id, name FROM province ORDER BY id", null);
    }

    public Cursor getCity(SQLiteDatabase db, String provinceId) {
        return db.rawQuery("SELECT id, name FROM city WHERE province_id = ? ORDER BY id",
                new String[]{provinceId});
    }

    public Cursor getArea(SQLiteDatabase db, String cityId) {
        return db.rawQuery("SELECT id, name FROM area WHERE city_id = ? ORDER BY id",
                new String[]{cityId});
    }
}
