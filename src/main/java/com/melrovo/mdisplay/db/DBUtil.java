/*
 * Turns region rows from CityCodeDB cursors into lists of Province_City_Info, copying each row's
 * id and name columns. getProvinces lists whatever getAllProvince returns. getCitys lists the
 * cities under a parent id, and when exactly one city comes back it replaces that city, in the
 * same list, with the areas under it. Each method closes its own cursor before returning, and
 * closeDb hands closing off to AssetsDatabaseManager.closeAllDatabase.
 */
package com.melrovo.mdisplay.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrovo.mdisplay.bean.Province_City_Info;

import java.util.ArrayList;
import java.util.List;

public class DBUtil {

    public static List<Province_City_Info> getProvinces(CityCodeDB citycodedb, SQLiteDatabase db) {
       List<Province_City_Info> list = new ArrayList<>();
        Cursor provincecursor = citycodedb.getAllProvince(db);
        // moveToFirst is false on an empty cursor, so no rows gives an empty list rather than an
        // error.
        if (provincecursor != null && provincecursor.moveToFirst()) {
            do {
                String province_id = provincecursor.getString(provincecursor.getColumnIndex("id"));
                String province_name = provincecursor.getString(provincecursor.getColumnIndex("name"));
                Province_City_Info item = new Province_City_Info();
                item.setId(province_id);
                item.setName(province_name);

                list.add(item);
            } while (provincecursor.moveToNext());
        }
        if (!provincecursor.isClosed()) {
            provincecursor.close();
        }
        return list;
    }

    public static List<Province_City_Info> getCitys(CityCodeDB citycodedb, SQLiteDatabase db, String pre_id) {
        List<Province_City_Info> list = new ArrayList<>();
        Cursor citycursor = citycodedb.getCity(db, pre_id);
        if (citycursor != null && citycursor.moveToFirst()) {
            do {
                String city_id = citycursor.getString(citycursor.getColumnIndex("id"));
                String city_name = citycursor.getString(citycursor.getColumnIndex("name"));
                Province_City_Info item = new Province_City_Info();
                item.setId(city_id);
                item.setName(city_name);

                list.add(item);
            } while (citycursor.moveToNext());
        }
        // 只有一个城市时，改为列出其下的区县
        if (list.size()==1){
            // With one city, for example a single row with id C, the list is cleared and refilled
            // with the rows getArea returns for C; if there are none, the list comes back empty.
            getArea(citycodedb,db,list);
        }
        // The city cursor stays open until after getArea, which opens and closes its own cursor.
        if (!citycursor.isClosed()) {
            citycursor.close();
        }
        return list;
    }

    private static void  getArea(CityCodeDB citycodedb, SQLiteDatabase db,List<Province_City_Info> list) {
        // The id is read before clear(), because clearing first would lose the only city.
        String next_id = list.get(0).getId();
        list.clear();
        Cursor areacursor = citycodedb.getArea(db, next_id);
        if (areacursor != null && areacursor.moveToFirst()) {
            do {
                String city_id = areacursor.getString(areacursor.getColumnIndex("id"));
                String city_name = areacursor.getString(areacursor.getColumnIndex("name"));
                Province_City_Info item = new Province_City_Info();
                item.setId(city_id);
                item.setName(city_name);
                list.add(item);
            } while (areacursor.moveToNext());
        }
        if (!areacursor.isClosed()) {
            areacursor.close();
        }
    }
    public static void closeDb(){
        AssetsDatabaseManager.closeAllDatabase();
    }
}
