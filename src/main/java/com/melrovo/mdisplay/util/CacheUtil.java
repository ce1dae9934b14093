/*
 * Measures and empties the internal cache dir and, when external storage is mounted, the external
 * cache dir too; both walks recurse through subfolders.
 */
package com.melrovo.mdisplay.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's cache dirs (internal, and external when mounted).
 */
public class CacheUtil {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * Total size of the cache dirs, e.g. "0KB", "12.5KB", "1.2MB".
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        // Bytes become KB, then the value is divided by 1024 while it is at least 1024 and a
        // larger unit remains: 1,258,291 bytes is about 1228.8 KB, then 1.2 MB, printed as
        // "1.2MB".
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Anything under 1 KB, such as 500 bytes, reports "0KB".
        if (unit == 0 && value < 1) {
            return "0KB";
        }
        // One decimal, rounded half up, trailing zeros removed: 2048 bytes gives 2.0 and so "2KB".
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + UNITS[unit];
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * Deletes what the dir holds; the dir itself stays.
     */
    private static void deleteDir(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children are emptied first, so each folder is already empty when its own delete
            // runs.
            deleteDir(file);
            file.delete();
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // A folder that can't be listed returns null and counts as 0.
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }
}
