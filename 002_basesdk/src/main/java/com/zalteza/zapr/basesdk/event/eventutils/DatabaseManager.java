/*
 * Stores debug and crash events as rows of one SQLite table and tracks each row's upload state, so
 * events can be fetched in batches, retried and pruned. The status constants let a row go from NEW
 * to UPLOADING and then to UPLOAD_SUCCESS or UPLOAD_FAILED. getNonUploadedRecords selects NEW and
 * UPLOAD_FAILED rows, markUploadingRecords takes them out of that selection, and the other mark
 * methods move them on, while deleteUploadedrecords, cleanupDatabaseOldRecords and
 * deleteOldEntries remove rows. The data methods are synchronized on the instance, and each opens
 * the database itself and closes it on its normal path, so no handle is kept between calls.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager extends SQLiteOpenHelper {
    public final static String DB_NAME = "zapr_ad_debug_db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "zapr_ad_debug";
    private static final String COLUMN_ID = "id";
    private static final String COUNT = "count";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_UPLOAD_STATUS = "upload_status";
    private static final String COLUMN_EVENT_TYPE = "event_type";
    private static final String COLUMN_SEVERITY = "severity";
    private static final String COLUMN_JSON_DEBUG_DATA = "json_debug_data";

    /**
     * Upload states stored in upload_status. Selections treat NEW and UPLOAD_FAILED as pending,
     * getCountOfRecords leaves out UPLOADING, and UPLOAD_SUCCESS rows are what
     * deleteUploadedrecords removes.
     */
    public static final int UPLOAD_STATUS_NEW = 0;
    public static final int UPLOAD_STATUS_UPLOAD_FAILED = 1;
    public static final int UPLOAD_STATUS_UPLOAD_SUCCESS = 2;
    public static final int UPLOAD_STATUS_UPLOADING = 3;


    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column has no PRIMARY KEY or UNIQUE constraint, so inserting the same id twice
        // stores two rows, and each mark method then updates every row with that id.
        String create_table = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + COLUMN_ID + " TEXT , " + COLUMN_TIMESTAMP + " INTEGER , "
                + COLUMN_SEVERITY + " TEXT , " + COLUMN_EVENT_TYPE + " TEXT , "
                + COLUMN_UPLOAD_STATUS + " NUMERIC , " + COLUMN_JSON_DEBUG_DATA + " TEXT)";
        db.execSQL(create_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With DATABASE_VERSION at 1 this does not run yet; raising the version would drop every
        // stored event before recreating the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns false when insert reports -1, the database was not open or an exception occurred.
     */
    public synchronized boolean insertRecord(final EventDataDBModel eventDataDBModel) {
        long ret = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, eventDataDBModel.getId());
            values.put(COLUMN_TIMESTAMP, eventDataDBModel.getTimestamp());
            values.put(COLUMN_EVENT_TYPE, eventDataDBModel.getEventType());
            values.put(COLUMN_UPLOAD_STATUS, eventDataDBModel.getUploadStatus());
            values.put(COLUMN_SEVERITY, eventDataDBModel.getSeverity());
            values.put(COLUMN_JSON_DEBUG_DATA, eventDataDBModel.getEventJSONData());
            if (db.isOpen())
                ret = db.insert(TABLE_NAME, null, values);
            // The database is closed after every single insert, so each record costs its own open
            // and close.
            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return ret != -1;
    }

    /**
     * Each element goes through insertRecord, which opens and closes the database on its own.
     * Because synchronized is reentrant, the nested call does not block on this lock. Individual
     * results are discarded, so a caller cannot tell which records were stored.
     */
    public synchronized void insertRecordList(final List<EventDataDBModel> eventDataDBModelList) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (EventDataDBModel eventDataDBModel : eventDataDBModelList) {
            insertRecord(eventDataDBModel);
        }
        db.close();
    }


    /**
     * Returns pending rows (NEW or UPLOAD_FAILED) of one event type, newest timestamp first; a
     * limit of 0 or below adds no LIMIT clause. For example, with 120 pending debug rows and limit
     * 50, the 50 newest come back. eventType is bound as a parameter, and String.valueOf turns a
     * null into the text null, which matches only rows whose type is that literal text.
     */
    public synchronized List<EventDataDBModel> getNonUploadedRecords(int limit, String eventType) {
        List<EventDataDBModel> list = new ArrayList<EventDataDBModel>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append(TABLE_NAME)
                .append(" WHERE ").append(COLUMN_EVENT_TYPE).append(" = ?")
                .append(" AND (")
                .append(COLUMN_UPLOAD_STATUS).append(" = ")
                .append(UPLOAD_STATUS_NEW).append(" OR ")
                .append(COLUMN_UPLOAD_STATUS).append(" = ")
                .append(UPLOAD_STATUS_UPLOAD_FAILED).append(") ORDER BY ")
                .append(COLUMN_TIMESTAMP).append(" DESC ");

        if (limit > 0) {
            queryBuilder.append(" LIMIT ").append(limit);
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{String.valueOf(eventType)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EventDataDBModel eventDataDBModel = new EventDataDBModel();
                    eventDataDBModel.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
                    eventDataDBModel.setEventType(cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_TYPE)));
                    eventDataDBModel.setTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
                    eventDataDBModel.setUploadStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_STATUS)));
                    eventDataDBModel.setSeverity(cursor.getString(cursor.getColumnIndex(COLUMN_SEVERITY)));
                    eventDataDBModel.setEventJSONData(cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DEBUG_DATA)));
                    list.add(eventDataDBModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Counts rows of the given type whose status is not UPLOADING, so NEW, UPLOAD_FAILED and
     * not-yet-deleted UPLOAD_SUCCESS rows all count. Any exception is logged and 0 is returned,
     * the same value an empty table gives.
     */
    public synchronized int getCountOfRecords(String eventType) {
        try {
            List<EventDataDBModel> list = new ArrayList<EventDataDBModel>();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT count(*) as " + COUNT + " FROM ").append(TABLE_NAME)
                    .append(" WHERE ").append(COLUMN_EVENT_TYPE).append(" = ?")
                    .append(" AND ")
                    .append(COLUMN_UPLOAD_STATUS).append(" != ")
                    .append(UPLOAD_STATUS_UPLOADING);

            int count = 0;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{String.valueOf(eventType)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex(COUNT));
                }
                cursor.close();
            }
            db.close();

            return count;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return 0;
    }

    /**
     * Counts fatal crash rows in every upload status, including rows already uploaded and not yet
     * deleted. Unlike getCountOfRecords it has no try block, so database errors reach the caller.
     */
    public synchronized int getCountOfUnhandelledCrashRecords() {

        List<EventDataDBModel> list = new ArrayList<EventDataDBModel>();
        StringBuilder queryBuilder = new StringBuilder();
        // SQLite reads the double-quoted crash and fatal as string literals only because no column
        // has those names; a column named either would turn the comparison into a column match.
        queryBuilder.append("SELECT count(*) as " + COUNT + " FROM ").append(TABLE_NAME)
                .append(" WHERE ").append(COLUMN_EVENT_TYPE).append(" = ")
                .append("\"").append("crash").append("\"").append(" and ")
                .append(COLUMN_SEVERITY).append(" = ")
                .append("\"").append("fatal").append("\"");

        int count = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryBuilder.toString(), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex(COUNT));
            }
            cursor.close();
        }
        db.close();

        return count;
    }


    /**
     * Returns UPLOAD_FAILED rows of every event type, newest first, with the same limit rule as
     * getNonUploadedRecords. The event_type column is not read into the models, so callers cannot
     * tell debug rows from crash rows in this list.
     */
    public synchronized List<EventDataDBModel> getUploadedFailedRecords(int limit) {
        List<EventDataDBModel> eventDataDBModelList = new ArrayList<EventDataDBModel>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append(TABLE_NAME)
                .append(" WHERE ").append(COLUMN_UPLOAD_STATUS).append(" = ")
                .append(UPLOAD_STATUS_UPLOAD_FAILED).append(" ORDER BY ")
                .append(COLUMN_TIMESTAMP).append(" DESC ");

        if (limit > 0) {
            queryBuilder.append(" LIMIT ").append(limit);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryBuilder.toString(), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EventDataDBModel eventDataDBModel = new EventDataDBModel();
                    eventDataDBModel.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
                    eventDataDBModel.setTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
                    eventDataDBModel.setUploadStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_STATUS)));
                    eventDataDBModel.setSeverity(cursor.getString(cursor.getColumnIndex(COLUMN_SEVERITY)));
                    eventDataDBModel.setEventJSONData(cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DEBUG_DATA)));
                    eventDataDBModelList.add(eventDataDBModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        db.close();

        return eventDataDBModelList;
    }

    /**
     * Sets UPLOAD_FAILED on every row whose id matches a record, one UPDATE per record; a null or
     * empty list returns without opening the database. Rows marked this way become pending again
     * for getNonUploadedRecords.
     */
    public synchronized void markUploadFailedRecords(List<EventDataDBModel> records) {
        if (records != null && records.size() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (EventDataDBModel eventDataDBModel : records) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_UPLOAD_STATUS, UPLOAD_STATUS_UPLOAD_FAILED);
                db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
                        new String[]{String.valueOf(eventDataDBModel.getId())});
            }
            db.close();
        }
    }

    /**
     * Moving rows to UPLOADING hides them from getNonUploadedRecords and getCountOfRecords until
     * they are marked successful or failed, or are reset by markUnUploadedRecordsAsNew.
     */
    public synchronized void markUploadingRecords(List<EventDataDBModel> records) {
        if (records != null && records.size() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (EventDataDBModel eventDataDBModel : records) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_UPLOAD_STATUS, UPLOAD_STATUS_UPLOADING);
                db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
                        new String[]{String.valueOf(eventDataDBModel.getId())});
            }
            db.close();
        }
    }

    /**
     * Takes plain id strings rather than models; successful rows stay in the table until
     * deleteUploadedrecords removes them.
     */
    public synchronized void markUploadSuccessfulRecords(List<String> eventIds) {
        if (eventIds != null && eventIds.size() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (String eventId : eventIds) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_UPLOAD_STATUS, UPLOAD_STATUS_UPLOAD_SUCCESS);
                db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
                        new String[]{eventId});
            }
            db.close();
        }
    }


    /**
     * Resets every row left in UPLOADING back to NEW, across all event types, so an interrupted
     * upload becomes pending again.
     */
    public synchronized void markUnUploadedRecordsAsNew() {
        SQLiteDatabase db = this.getWritableDatabase();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("UPDATE ").append(TABLE_NAME)
                .append(" SET ").append(COLUMN_UPLOAD_STATUS)
                .append(" = ").append(UPLOAD_STATUS_NEW)
                .append(" WHERE ").append(COLUMN_UPLOAD_STATUS)
                .append(" = ").append(UPLOAD_STATUS_UPLOADING);
        Cursor cursor = db.rawQuery(queryBuilder.toString(), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex(COUNT));
            }
            cursor.close();
        }
        db.close();
    }


    /**
     * Deletes UPLOAD_SUCCESS rows of all event types and returns how many were removed.
     */
    public synchronized int deleteUploadedrecords() {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        count = db.delete(TABLE_NAME, COLUMN_UPLOAD_STATUS + " = ? ",
                new String[]{String.valueOf(UPLOAD_STATUS_UPLOAD_SUCCESS)});
        db.close();
        return count;
    }

    /**
     * Deletes rows of any type and status whose timestamp is older than now minus the given hours;
     * this cutoff assumes timestamps are stored as epoch milliseconds. Zero or a negative value
     * deletes nothing and returns 0, and a failed delete is logged and also returns 0.
     */
    public synchronized int cleanupDatabaseOldRecords(int oldTimeDeltaInHrs) {
        int count = 0;
        if (oldTimeDeltaInHrs > 0) {
            SQLiteDatabase db = null;
            try {
                // The 60L makes the product a long: 24 hours gives 86,400,000 ms, and 1,000 hours
                // gives 3,600,000,000 ms, which is too large for int arithmetic.
                long oldTimeDeltaInMs = oldTimeDeltaInHrs * 60L * 60 * 1000;
                long currentTimestamp = System.currentTimeMillis();
                long oldTimestamp = currentTimestamp - oldTimeDeltaInMs;
                db = this.getWritableDatabase();
                count = db.delete(TABLE_NAME, COLUMN_TIMESTAMP
                                + " < ? ",
                        new String[]{String.valueOf(oldTimestamp)});
            } catch (Exception e) {
                Log.printStackTrace(e);

            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
        }
        return count;
    }

    /**
     * Trims one event type to about its newest maxNumberOfEntries rows by finding the oldest
     * timestamp among those rows and deleting rows of that type that are strictly older.
     */
    public synchronized void deleteOldEntries(int maxNumberOfEntries, String eventType) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String timeStamp = null;

            // Keep only the newest maxNumberOfEntries records of this event type
            Cursor c = db.query(TABLE_NAME, new String[]{COLUMN_TIMESTAMP}, COLUMN_EVENT_TYPE + " = ? ", new String[]{eventType}, null, null, COLUMN_TIMESTAMP + " DESC ", "" + (maxNumberOfEntries));
            // Rows are deleted only when the limited query filled up. With max 100 and 150 debug
            // rows, the 100th newest timestamp T is read and the rows older than T are removed;
            // rows sharing T are all kept, so slightly more than max may remain. With fewer rows
            // than max, or with max 0 (LIMIT 0 returns nothing, so moveToLast fails), nothing is
            // deleted.
            if (c.getCount() == maxNumberOfEntries) {
                if (c.moveToLast()) {
                    timeStamp = c.getString(c.getColumnIndex(COLUMN_TIMESTAMP));
                }
                c.close();
                if (timeStamp != null) {
                    if (!db.isOpen()) db = this.getWritableDatabase();
                    db.delete(TABLE_NAME, COLUMN_TIMESTAMP
                                    + " < ? AND " + COLUMN_EVENT_TYPE + " = ? ",
                            new String[]{timeStamp, eventType});
                }
            } else {
                c.close();
            }
        } catch (Exception e) {
            Log.printStackTrace(e);

        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
}
