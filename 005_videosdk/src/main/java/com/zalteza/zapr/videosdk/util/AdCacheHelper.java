/*
 * Keeps a SQLite table that maps each ad cache key to its last access timestamp. updateCacheEntry
 * records an access, getAllCacheEntries returns every key ordered from most recently accessed, and
 * the two delete methods remove keys. Every public method opens the writable database and closes
 * it before returning, so no connection is held between calls.
 */
package com.zalteza.zapr.videosdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class manages all database operations related entries of ads
 * which need to be cached.
 */
public class AdCacheHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop the table, which discards every stored entry.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DB_NAME = "z_ad_cache_db";

    private static final String TABLE_NAME = "video_ad_cache";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_CACHE_KEY = "cache_hash_key";
    private static final String COLUMN_ACCESS_TIMESTAMP = "access_timestamp";

    public AdCacheHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on the key allows at most one row per key, and SQLite assigns the
        // integer id automatically.
        String create_table = "CREATE TABLE "
                + TABLE_NAME + " ( " + COLUMN_ID + " INTEGER PRIMARY KEY , "
                + COLUMN_ACCESS_TIMESTAMP + " INTEGER , "
                + COLUMN_CACHE_KEY + " TEXT NOT NULL UNIQUE )";
        db.execSQL(create_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * An empty key or a timestamp of zero or less is ignored. This is an upsert: the first call
     * for key "a" inserts a row, and later calls only overwrite its timestamp.
     */
    public void updateCacheEntry(String cache_key, long accessTimestamp) {
        if (!TextUtils.isEmpty(cache_key) && accessTimestamp > 0) {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_ACCESS_TIMESTAMP, accessTimestamp);
            values.put(COLUMN_CACHE_KEY, cache_key);


            int rowsAffected = db.update(TABLE_NAME, values, COLUMN_CACHE_KEY + " = ? ",
                    new String[]{cache_key});

            // The insert runs only when no existing row matched, so it never breaks the UNIQUE
            // rule.
            if (rowsAffected <= 0) {
                db.insert(TABLE_NAME, null, values);
            }

            db.close();
        }
    }

    public LinkedHashMap<String, Long> getAllCacheEntries() {

        // The result stays null only when the cursor is null; an empty table gives an empty map.
        LinkedHashMap<String, Long> result = null;

        SQLiteDatabase db = this.getWritableDatabase();

        // Rows are sorted newest first, and LinkedHashMap keeps insertion order, so iterating the
        // map visits keys from most to least recently accessed.
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY "
                + COLUMN_ACCESS_TIMESTAMP + " DESC ";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            result = new LinkedHashMap<>();

            if (cursor.moveToFirst()) {
                do {
                    final long time_stamp = cursor.getLong(cursor.getColumnIndex(COLUMN_ACCESS_TIMESTAMP));
                    final String url = cursor.getString(cursor.getColumnIndex(COLUMN_CACHE_KEY));

                    result.put(url, time_stamp);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        db.close();
        return result;
    }

    public void deleteCacheEntry(String cache_key) {
        // Only a null key is skipped here; an empty key runs a delete that matches no row, because
        // updateCacheEntry never stores one.
        if (cache_key != null) {

            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME, COLUMN_CACHE_KEY + " = ? ", new String[]{
                    cache_key
            });
            db.close();
        }
    }

    public void deleteCacheEntries(List<String> cache_keys) {
        if (cache_keys != null && cache_keys.size() > 0) {

            SQLiteDatabase db = this.getWritableDatabase();

            // Each key runs its own delete with no enclosing transaction, so a failure partway
            // through keeps the deletions already done.
            for (String key : cache_keys) {
                db.delete(TABLE_NAME, COLUMN_CACHE_KEY + " = ? ", new String[]{
                        key
                });
            }

            db.close();
        }
    }
}
