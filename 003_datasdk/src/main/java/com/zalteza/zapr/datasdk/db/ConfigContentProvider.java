/*
 * Exposes ConfigDbHelper's config table as a content provider, so any process of the app can read
 * and write it by URI. Every database access locks on the helper, and reads copy the rows into a
 * MatrixCursor before the lock is released. The static getRecordsFromConfigContentProvider is the
 * reading side: it queries by key through a ContentResolver and turns the rows into a typed
 * Bundle.
 */
package com.zalteza.zapr.datasdk.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;

/**
 * The SDK's config store: rows of key, value (as text) and data_type (a ConfigDbHelper.DATA_TYPE
 * name) in ConfigDbHelper's table, shared by every process of the app.
 */
public class ConfigContentProvider extends ContentProvider {

    private static final String TAG = ConfigContentProvider.class.getSimpleName();
    private static final String AUTHORITY_SUFFIX = ".zapr.configprovider";

    /**
     * @return the URI of the config rows; the authority is the app's package plus ".zapr.configprovider"
     */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + ConfigDbHelper.TABLE_NAME);
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; the helper is fetched in each call instead.
        return true;
    }

    private ConfigDbHelper helper() {
        return ConfigDbHelper.getInstance(getContext());
    }

    /**
     * Stores or replaces the row of the key. Rows without a key or with an unknown data_type are
     * refused with a null URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString(ConfigDbHelper.COL_KEY_NAME);
        String dataType = values.getAsString(ConfigDbHelper.COL_TYPE);
        if (TextUtils.isEmpty(key) || !ConfigDbHelper.doesEnumContainType(dataType)) {
            Log.e(TAG, "Refused config row: key " + key + ", data_type " + dataType);
            return null;
        }
        // Only key, value and data_type are copied, so other columns in the caller's values never
        // reach the table.
        ContentValues row = new ContentValues();
        row.put(ConfigDbHelper.COL_KEY_NAME, key);
        row.put(ConfigDbHelper.COL_VALUE, values.getAsString(ConfigDbHelper.COL_VALUE));
        row.put(ConfigDbHelper.COL_TYPE, dataType);
        // Takes the same lock as query, update and delete, on the object helper() returns, so
        // writes and the copying read do not interleave.
        synchronized (helper()) {
            SQLiteDatabase db = helper().getWritableDatabase();
            // CONFLICT_REPLACE deletes any row the new one conflicts with and inserts this one; -1
            // means the insert failed.
            if (db.insertWithOnConflict(ConfigDbHelper.TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return null;
            }
        }
        // The returned URI is the given one plus the key, for example .../TABLE_NAME/k for key k.
        return Uri.withAppendedPath(uri, key);
    }

    /**
     * The rows are copied out under the helper's lock, so the helper closing its database cannot
     * break the returned cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (helper()) {
            Cursor cursor = helper().getReadableDatabase().query(ConfigDbHelper.TABLE_NAME, projection, selection,
                    selectionArgs, null, null, sortOrder);
            // Columns keep the query's names, and every value is copied as text through getString,
            // whatever its stored type.
            MatrixCursor copy = new MatrixCursor(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                copy.addRow(row);
            }
            // The database cursor is closed here; the caller owns and closes only the copy.
            cursor.close();
            return copy;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (helper()) {
            // Unlike insert, values and selection pass through unchecked.
            return helper().getWritableDatabase().update(ConfigDbHelper.TABLE_NAME, values, selection, selectionArgs);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (helper()) {
            return helper().getWritableDatabase().delete(ConfigDbHelper.TABLE_NAME, selection, selectionArgs);
        }
    }

    @Override
    public String getType(Uri uri) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.zapr.config";
    }

    /**
     * Reads the keys through the provider into a Bundle, each row as ConfigDbHelper.putRow puts it.
     * Keys without a row, or whose value does not parse as its type, are left out.
     *
     * @return the Bundle, or null when the provider cannot be read
     */
    public static Bundle getRecordsFromConfigContentProvider(Context context, ContentResolver contentResolver,
                                                             String[] keys) {
        // Builds one placeholder per key; two keys give "COL_KEY_NAME IN (?, ?)", with the keys
        // bound as the arguments.
        StringBuilder selection = new StringBuilder(ConfigDbHelper.COL_KEY_NAME + " IN (");
        for (int i = 0; i < keys.length; i++) {
            selection.append(i == 0 ? "?" : ", ?");
        }
        Cursor cursor = contentResolver.query(getContentUri(context), null, selection.append(")").toString(), keys,
                null);
        if (cursor == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        while (cursor.moveToNext()) {
            // A row whose value fails to parse is logged and skipped; the loop goes on, so the
            // other keys still reach the Bundle.
            try {
                ConfigDbHelper.putRow(bundle, cursor);
            } catch (RuntimeException e) {
                Log.w(TAG, "Config value of " + cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME))
                        + " is not its data_type: " + cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE)));
            }
        }
        cursor.close();
        return bundle;
    }
}
