/*
 * Hands out read-only handles to SQLite databases bundled in assets, cached per name in a static
 * map. getDatabase copies the asset into the databases folder only when no file is there yet,
 * opens it and caches the handle; closeAllDatabase closes and forgets every handle, so the next
 * getDatabase opens afresh. Both public methods are synchronized on the class.
 */
package com.melrovo.mdisplay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens databases shipped in assets: each is copied once into the app's databases folder, and
 * the opened ones are kept until closeAllDatabase().
 */
public class AssetsDatabaseManager {

    private static final Map<String, SQLiteDatabase> databases = new HashMap<>();

    public static synchronized SQLiteDatabase getDatabase(Context context, String name) {
        SQLiteDatabase db = databases.get(name);
        // A cached handle that was closed elsewhere is opened again and replaces the old map
        // entry.
        if (db != null && db.isOpen()) {
            return db;
        }
        File file = context.getDatabasePath(name);
        // An existing file is reused as it is; null comes back when the copy fails.
        if (!file.exists() && !copyAssetsToFile(context, name, file)) {
            return null;
        }
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        databases.put(name, db);
        return db;
    }

    private static boolean copyAssetsToFile(Context context, String name, File file) {
        file.getParentFile().mkdirs();
        // Copying into a .tmp file and renaming it keeps a half-written copy from ever sitting
        // under the real name.
        File temp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }

    public static synchronized void closeAllDatabase() {
        for (SQLiteDatabase db : databases.values()) {
            if (db.isOpen()) {
                db.close();
            }
        }
        databases.clear();
    }
}
