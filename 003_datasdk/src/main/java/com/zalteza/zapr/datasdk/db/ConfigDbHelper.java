/*
 * Stores typed configuration settings in one SQLite table keyed by setting name, each value kept
 * as text beside the name of its DATA_TYPE and a timestamp the table fills on insert. Callers get
 * the shared helper from getInstance and write with the put overloads or updateSettings. They read
 * back with the opt methods (which fall back to a default), the OrThrow methods (which throw),
 * getAllRecords, or getAllSettings, which returns a Bundle with values parsed back by type. Each
 * method that opens the database itself is synchronized on the single instance and closes the
 * database again on its normal path.
 */
package com.zalteza.zapr.datasdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;

import java.util.ArrayList;
import java.util.List;

public class ConfigDbHelper extends SQLiteOpenHelper {

    private final String TAG = "ConfigDbHelper";

    private static final String DB_NAME = "z_config_db";
    static final String TABLE_NAME = "z_config_settings_table";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table, so every
     * stored setting is lost on a version bump.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These column names are shared with the raw SQL strings below and with putRow, so renaming
     * one means changing the CREATE statement and every query together.
     */
    static final String COL_KEY_NAME = "key";
    static final String COL_VALUE = "value";
    static final String COL_TYPE = "data_type";
    static final String COL_MODIFIED_TIMESTAMP = "modified_at";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built helper.
     */
    private static volatile ConfigDbHelper INSTANCE = null;

    /**
     * The constant names are what gets stored in the data_type column, and putRow and
     * doesEnumContainType match them by exact, case-sensitive name, so renaming a constant orphans
     * rows already stored under the old name.
     */
    public enum DATA_TYPE {
        INT, STRING, FLOAT, LONG, DOUBLE, BOOLEAN
    }

    /**
     * Returns false for null or empty input, and matching is case-sensitive: "INT" returns true,
     * but "int" and "Integer" return false.
     */
    public static boolean doesEnumContainType(String typeToMatch) {

        if (!TextUtils.isEmpty(typeToMatch)) {

            for (DATA_TYPE type : DATA_TYPE.values()) {
                if (type.name().equals(typeToMatch)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Plain holder for one row with every column as text; timestamp is the raw SQLite
     * CURRENT_TIMESTAMP string, in the form YYYY-MM-DD HH:MM:SS (UTC).
     */
    public static class ConfigDataRecord {

        public String key;
        public String value;
        public String datatype;
        public String timestamp;

        @Override
        public String toString() {
            return "ConfigDataRecord{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", datatype='" + datatype + '\'' +
                    ", timestamp='" + timestamp + '\'' +
                    '}';
        }
    }

    /**
     * Private so that instances come only from getInstance and all callers share one helper and
     * one lock.
     */
    private ConfigDbHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }


    /**
     * The first call's context builds the single instance, and contexts passed on later calls are
     * ignored.
     */
    public static ConfigDbHelper getInstance(Context context) {

        if (INSTANCE == null) {
            synchronized (ConfigDbHelper.class) {
                if (INSTANCE == null) INSTANCE = new ConfigDbHelper(context);
            }
        }
        return INSTANCE;

    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A first-time create and an upgrade both run the same drop-and-create path, so the two
        // cannot drift apart.
        createUpgradeDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createUpgradeDb(db);
    }

    // Drops any existing table and creates it afresh
    private void createUpgradeDb(SQLiteDatabase db) {

        // The key is both PRIMARY KEY and UNIQUE ON CONFLICT REPLACE, so even a plain insert with
        // an existing key replaces that whole row, and modified_at then gets a fresh default.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + COL_KEY_NAME + " TEXT PRIMARY KEY, " +
                COL_TYPE + " TEXT, " +
                COL_VALUE + " TEXT, " +
                COL_MODIFIED_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "UNIQUE ("+COL_KEY_NAME+") ON CONFLICT REPLACE )";

        try {
            // The drop must come before the create, because CREATE TABLE without IF NOT EXISTS
            // fails when the table is already there.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Each put overload turns its value into text and tags it with its type; the result is the new
     * row id after an insert, or the count of updated rows (normally 1) when the key already
     * existed, and -1 for an empty key or an error.
     */
    public long put(String key, int value) {
        return insertOrUpdateRecord( DATA_TYPE.INT, key,  String.valueOf(value));
    }

    public long put(String key, long value) {
        return insertOrUpdateRecord( DATA_TYPE.LONG, key,  String.valueOf(value));
    }

    public long put(String key, float value) {
        return insertOrUpdateRecord( DATA_TYPE.FLOAT, key,  String.valueOf(value));
    }

    public long put(String key, double value) {
        return insertOrUpdateRecord( DATA_TYPE.DOUBLE, key,  String.valueOf(value));
    }

    public long put(String key, boolean value) {
        // Stored as the exact text "true" or "false", which both Boolean.parseBoolean and putRow
        // read back.
        return insertOrUpdateRecord( DATA_TYPE.BOOLEAN, key,  ( value ? "true" : "false"));
    }

    /**
     * A null or empty string is stored as given, and the readers below treat such a row as if the
     * key were absent.
     */
    public long put(String key, String value) {
        return insertOrUpdateRecord( DATA_TYPE.STRING, key,  value);
    }

    /**
     * The opt readers return defaultValue when the key is missing, its value is null or empty, or
     * parsing fails; a failure is only logged. For example, a value stored by put(key,
     * 5000000000L) overflows int, so optInt logs the NumberFormatException and returns the
     * default.
     */
    public int optInt(String key, int defaultValue) {

        ConfigDataRecord record = getRecordFromDb(key);
        int returnValue = defaultValue;

        if ( record != null && !TextUtils.isEmpty(record.value) ) {
            try {
                returnValue = Integer.parseInt(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
            }
        }
        return returnValue;
    }

    public long optLong(String key, long defaultValue) {

        ConfigDataRecord record = getRecordFromDb(key);
        long returnValue = defaultValue;

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                returnValue = Long.parseLong(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
            }
        }
        return returnValue;
    }

    /**
     * Float.parseFloat also accepts integer text, so a value stored with put(key, 3) reads back
     * here as 3.0f.
     */
    public float optFloat(String key, float defaultValue) {

        ConfigDataRecord record = getRecordFromDb(key);
        float returnValue = defaultValue;

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                returnValue = Float.parseFloat(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
            }
        }
        return returnValue;
    }

    public double optDouble(String key, double defaultValue) {

        ConfigDataRecord record = getRecordFromDb(key);
        double returnValue = defaultValue;

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                returnValue = Double.parseDouble(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
            }
        }
        return returnValue;
    }

    /**
     * Boolean.parseBoolean never throws; it gives true only for "true" in any letter case and
     * false for any other text, so a row holding "1" or "yes" returns false, not the default.
     */
    public boolean optBoolean(String key, boolean defaultValue) {

        ConfigDataRecord record = getRecordFromDb(key);
        boolean returnValue = defaultValue;

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                returnValue = Boolean.parseBoolean(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
            }
        }
        return returnValue;
    }

    public String optString(String key, String defaultValue) {

        ConfigDataRecord record = getRecordFromDb(key);
        String returnValue = defaultValue;

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                // Assigning a field cannot throw, so this branch just returns the stored text
                // whenever it is non-empty.
                returnValue = record.value;
            } catch ( Exception e ) {
                Log.printStackTrace(e);
            }
        }
        return returnValue;
    }

    /**
     * Throws the checked NoSuchFieldException when the key is missing or its value is null or
     * empty. When the text does not parse, it throws an unchecked ClassCastException, which
     * callers must catch separately.
     */
    public int getIntOrThrow(String key) throws NoSuchFieldException {

        ConfigDataRecord record = getRecordFromDb(key);

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
               return Integer.parseInt(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
                throw new ClassCastException("Invalid data-type of value for key "+key);
            }
        }
        throw new NoSuchFieldException("Value not found in DB for key "+key);
    }

    public long getLongOrThrow(String key) throws NoSuchFieldException {

        ConfigDataRecord record = getRecordFromDb(key);

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                return Long.parseLong(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
                throw new ClassCastException("Invalid data-type of value for key "+key);
            }
        }
        throw new NoSuchFieldException("Value not found in DB for key "+key);
    }

    public float getFloatOrThrow(String key) throws NoSuchFieldException {

        ConfigDataRecord record = getRecordFromDb(key);

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                return Float.parseFloat(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
                throw new ClassCastException("Invalid data-type of value for key "+key);
            }
        }
        throw new NoSuchFieldException("Value not found in DB for key "+key);
    }

    public double getDoubleOrThrow(String key) throws NoSuchFieldException {

        ConfigDataRecord record = getRecordFromDb(key);
        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                return Double.parseDouble(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
                throw new ClassCastException("Invalid data-type of value for key "+key);
            }
        }
        throw new NoSuchFieldException("Value not found in DB for key "+key);
    }

    public boolean getBooleanOrThrow(String key) throws NoSuchFieldException {

        ConfigDataRecord record = getRecordFromDb(key);

        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                // This never reaches the catch, because parseBoolean does not throw, so any
                // non-empty text that is not "true" yields false, not ClassCastException.
                return Boolean.parseBoolean(record.value);
            } catch ( Exception e ) {
                Log.printStackTrace(e);
                throw new ClassCastException("Invalid data-type of value for key "+key);
            }
        }
        throw new NoSuchFieldException("Value not found in DB for key "+key);
    }

    public String getStringOrThrow(String key) throws NoSuchFieldException {

        ConfigDataRecord record = getRecordFromDb(key);
        if ( record != null && !TextUtils.isEmpty(record.value) ) {

            try {
                return record.value;
            } catch ( Exception e ) {
                Log.printStackTrace(e);
                throw new ClassCastException("Invalid data-type of value for key "+key);
            }
        }
        throw new NoSuchFieldException("Value not found in DB for key "+key);
    }

    private synchronized long insertOrUpdateRecord(DATA_TYPE dataType, String key, String value) {

        long ret = -1;

        // An empty or null key writes nothing and returns -1.
        if ( !TextUtils.isEmpty(key) ) {

            try {

                SQLiteDatabase db = this.getWritableDatabase();

                boolean isRecordPrsent = false;

                // Looks the key up first, so an existing row is updated in place (keeping its
                // modified_at) instead of replaced.
                Cursor cursor = db.query(TABLE_NAME,
                        new String[]{COL_KEY_NAME}, COL_KEY_NAME + "=?",
                        new String[]{key}, null, null, null);

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        // The SQL "=" compare is already case-sensitive, so a row found here has
                        // the same key, and equalsIgnoreCase then holds.
                        isRecordPrsent = key.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(COL_KEY_NAME)));
                    }
                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put(COL_TYPE, dataType.name());
                values.put(COL_KEY_NAME, key);
                values.put(COL_VALUE, value);

                if (!isRecordPrsent) {
                    // Here the return is the new rowid, but the update branch below returns a row
                    // count, so callers can only compare it against -1.
                    ret = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } else {
                    // Only type, key and value are written, so modified_at keeps the value it got
                    // when the row was first inserted.
                    ret = db.update(TABLE_NAME, values, COL_KEY_NAME + "=?",
                            new String[]{key});
                }
                db.close();

            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return ret;
    }

    /**
     * Returns null when no row matches or any step throws, so every reader above handles both
     * cases the same way.
     */
    private synchronized ConfigDataRecord getRecordFromDb(String key) {

        ConfigDataRecord record = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    null, COL_KEY_NAME + "=?",
                    new String[]{key}, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    record = new ConfigDataRecord();
                    // The key comes from the argument, not from the row; both are equal because
                    // the lookup matched on it exactly.
                    record.key = key;
                    record.value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
                    record.datatype = cursor.getString(cursor.getColumnIndex(COL_TYPE));
                    record.timestamp = cursor.getString(cursor.getColumnIndex(COL_MODIFIED_TIMESTAMP));
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e){
            record = null;
            Log.printStackTrace(e);
        }
        return record;
    }

    /**
     * Returns null, not an empty list, when the table has no rows or an error occurs before the
     * first row is read.
     */
    public synchronized List<ConfigDataRecord> getAllRecords() {

        List<ConfigDataRecord> list = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    null, null,
                    null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = new ArrayList<>();

                    do {

                        ConfigDataRecord record = new ConfigDataRecord();
                        record.key = cursor.getString(cursor.getColumnIndex(COL_KEY_NAME));
                        record.value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
                        record.datatype = cursor.getString(cursor.getColumnIndex(COL_TYPE));
                        record.timestamp = cursor.getString(cursor.getColumnIndex(COL_MODIFIED_TIMESTAMP));

                        list.add(record);

                    } while (cursor.moveToNext());

                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return list;
    }

    /**
     * Only changes an existing row and never inserts; it returns 0 when the key is absent and -1
     * when an exception is caught.
     */
    public synchronized int updateRecord(DATA_TYPE dataType, String key, String value) {

        int count = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COL_TYPE, dataType.name());
            values.put(COL_KEY_NAME, key);
            values.put(COL_VALUE, value);

            count = db.update(TABLE_NAME, values, COL_KEY_NAME + " = ?",
                    new String[]{key});
            db.close();

        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return count;
    }

    /**
     * Returns false for an empty key, for a key with no row, and after a caught exception; true
     * only when at least one row was removed.
     */
    public synchronized boolean deleteRecordFromDb(String key) {
        boolean isRecordDeleted = false;

        if (!TextUtils.isEmpty(key)) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                isRecordDeleted = (db.delete(TABLE_NAME,
                        COL_KEY_NAME + "=?",
                        new String[]{key}) > 0);

                db.close();

            } catch (Exception e) {
                isRecordDeleted = false;
                Log.printStackTrace(e);
            }
        }
        return isRecordDeleted;
    }

    /**
     * Removes every row but keeps the table, unlike createUpgradeDb, which recreates it.
     */
    public synchronized void DELETE_ALL_RECORDS_FROM_DB() {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(TABLE_NAME, null, null);

            db.close();

        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Puts the cursor's current row into the bundle, its value parsed by its stored type name.
     * Types are matched by exact name, and a row with any other datatype text adds nothing.
     */
    static void putRow(Bundle bundle, Cursor cursor) {
        // A null data_type makes equals throw a NullPointerException, and a value that fails to
        // parse throws NumberFormatException; both propagate to the caller.
        final String dataType = cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_TYPE));

        if (dataType.equals("STRING")) {
            bundle.putString(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME)), cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE)));
        } else if (dataType.equals("INT")) {
            bundle.putInt(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME)), Integer.parseInt(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE))));
        } else if (dataType.equals("FLOAT")) {
            bundle.putFloat(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME)), Float.parseFloat(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE))));
        } else if (dataType.equals("LONG")) {
            bundle.putLong(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME)), Long.parseLong(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE))));
        } else if (dataType.equals("DOUBLE")) {
            bundle.putDouble(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME)), Double.parseDouble(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE))));
        } else if (dataType.equals("BOOLEAN")) {
            bundle.putBoolean(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME)), Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_VALUE))));
        }
    }

    /**
     * Returns null when the table is empty. Each row is put as putRow puts it.
     */
    public synchronized Bundle getAllSettings() {
        Bundle bundle = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT * FROM " + TABLE_NAME;
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bundle = new Bundle();
                    do {
                        putRow(bundle, cursor);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return bundle;
    }

    public synchronized void updateSettings(List<ConfigDataRecord> newSettingsList) {
        // A null or empty list does nothing and opens no database.
        if (newSettingsList != null && newSettingsList.size() > 0) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                StringBuilder selectedKeys = new StringBuilder();
                // Builds one "?" per record for a single IN query; for three records the text is
                // "?, ?, ?" with keyArgs holding the three keys in order.
                String[] keyArgs = new String[newSettingsList.size()];
                for (int index = 0; index < newSettingsList.size(); index++) {
                    // String.valueOf turns a null key into the text "null", so it is bound as that
                    // literal string instead of failing.
                    keyArgs[index] = String.valueOf(newSettingsList.get(index).key);
                    if (index == newSettingsList.size() - 1) {
                        selectedKeys.append("?");
                    } else {
                        selectedKeys.append("?, ");
                    }
                }
                String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + ConfigDbHelper.COL_KEY_NAME + " IN (" + selectedKeys.toString() + ");";
                Cursor cursor = db.rawQuery(query, keyArgs);
                List<String> updatedList = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COL_KEY_NAME));
                        // Every list entry whose key matches the current row is applied, so with
                        // duplicate keys in the list the last entry wins, and the key is added to
                        // updatedList once per entry.
                        for (ConfigDataRecord configDataRecord : newSettingsList) {
                            if (configDataRecord.key.equals(key)) {
                                final ContentValues values = new ContentValues();
                                values.put(ConfigDbHelper.COL_TYPE, configDataRecord.datatype);
                                values.put(ConfigDbHelper.COL_KEY_NAME, configDataRecord.key);
                                values.put(ConfigDbHelper.COL_VALUE, configDataRecord.value);
                                db.update(TABLE_NAME, values, ConfigDbHelper.COL_KEY_NAME + " = ?",
                                        new String[]{key});
                                updatedList.add(configDataRecord.key);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Compares counts to skip the insert pass when every key was found. For example,
                // with a list of keys a, b, c where only a and b exist, updatedList has 2 entries,
                // so only c is inserted.
                if (updatedList.size() != newSettingsList.size()) {
                    for (ConfigDataRecord configDataRecord : newSettingsList) {
                        if (!updatedList.contains(configDataRecord.key)) {
                            ContentValues values = new ContentValues();
                            values.put(ConfigDbHelper.COL_TYPE, configDataRecord.datatype);
                            values.put(ConfigDbHelper.COL_KEY_NAME, configDataRecord.key);
                            values.put(ConfigDbHelper.COL_VALUE, configDataRecord.value);
                            // A plain insert still replaces an existing row, because of the
                            // table's ON CONFLICT REPLACE clause; with the same absent key listed
                            // twice, the later entry's values stay.
                            db.insert(TABLE_NAME, null, values);
                        }
                    }
                }
                db.close();
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    // delete dynamic frequency key, value sets with keys in a comma separated string
    public synchronized void deleteDynamicFrequency(String selectedKeys)
    {
        Log.i(TAG, " deleteDynamicFrequency -- start ");

        try{
            SQLiteDatabase db = this.getWritableDatabase();

            // The keys are bound as arguments, not pasted into the SQL, and an empty or null input
            // deletes nothing.
            List<String> keys = splitKeyList(selectedKeys);
            if (!keys.isEmpty()) {
                StringBuilder placeholders = new StringBuilder();
                for (int index = 0; index < keys.size(); index++) {
                    // For three keys the clause becomes key IN (?, ?, ?), with one placeholder per
                    // key.
                    placeholders.append(index == 0 ? "?" : ", ?");
                }
                db.delete(TABLE_NAME, ConfigDbHelper.COL_KEY_NAME + " IN (" + placeholders.toString() + ")",
                        keys.toArray(new String[keys.size()]));
            }

            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.e(TAG, " error in deleteDynamicFrequency ");
        }
    }

    // splits a comma separated key string, removing surrounding quotes from each key
    private static List<String> splitKeyList(String selectedKeys) {
        List<String> keys = new ArrayList<>();
        if (selectedKeys == null) {
            return keys;
        }
        // Splitting on every comma means a key cannot hold a comma, even when quoted: "'x,y'"
        // becomes the two tokens "'x" and "y'", and neither is unquoted.
        for (String token : selectedKeys.split(",")) {
            String key = token.trim();
            if (key.length() >= 2) {
                char first = key.charAt(0);
                // Strips one matching pair of single or double quotes and turns doubled inner
                // quotes into one, so "'it''s'" becomes it's and " \"b\" " becomes b; a lone quote
                // is kept as is.
                if ((first == '\'' || first == '"') && key.charAt(key.length() - 1) == first) {
                    String quote = String.valueOf(first);
                    key = key.substring(1, key.length() - 1).replace(quote + quote, quote);
                }
            }
            // Empty tokens, such as the one from "a,,b" or from "''" once unquoted, are dropped,
            // not sent as empty keys.
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    // delete all dynamic key/frequency sets from the database
    public synchronized void deleteAllDynamicFrequencies() {

        Log.i(TAG, " deleteAllDynamicFrequency -- start ");

        try{
            SQLiteDatabase db = this.getWritableDatabase();

            // In LIKE, each underscore matches any one character, and SQLite's LIKE ignores ASCII
            // case, so keys such as "x_DYNAMIC-FREQ-1" are deleted too.
            String query = "DELETE FROM " + TABLE_NAME + " WHERE " + ConfigDbHelper.COL_KEY_NAME + " LIKE  '%dynamic_freq_%';";
            db.execSQL(query);

            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.e(TAG, " error in deleteAllDynamicFrequency ");
        }
    }
}
