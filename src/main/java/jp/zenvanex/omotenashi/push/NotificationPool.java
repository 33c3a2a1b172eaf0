/*
 * Keeps scheduled local notifications in one SQLite table and turns each row into a
 * PushLocalDataModel through a JSON object keyed by the model's constants. add writes a row with
 * REPLACE on the uid, then builds the model from the same values plus the new row id, so a
 * just-stored entry and one read back through the iterator have the same shape. Readers order rows
 * by fire time. Removals match by uid, by a fire time that has passed, or clear everything. On a
 * version change the table is dropped, losing every stored entry.
 */
package jp.zenvanex.omotenashi.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the scheduled local notifications, one row per identifier. Every method opens
 * the database and closes it before returning.
 */
class NotificationPool extends SQLiteOpenHelper {

    private static final String DB_NAME = "omotenashi_local_notification.db";
    /**
     * Raising this value makes onUpgrade run on existing installs.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "local_notification";
    // The row id is also the status-bar notification id.
    private static final String COLUMN_ROW_ID = "_id";
    /**
     * UNIQUE makes the uid the key that add's REPLACE and every removal by identifier match on.
     */
    private static final String COLUMN_UID = "uid";
    /**
     * Holds the identifier the caller gave, or an empty string when add generated the uid.
     */
    private static final String COLUMN_SCHEDULED_ID = "scheduled_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_MESSAGE = "message";
    /**
     * Epoch milliseconds; queries sort on it and removePassedAndSameNotificationFromDB compares it
     * with the current time.
     */
    private static final String COLUMN_SCHEDULED_AT = "scheduled_at";
    private static final String COLUMN_PRIORITY = "priority";
    private static final String COLUMN_BADGE = "badge";
    /**
     * The only nullable column, so a missing image path is stored as SQL NULL.
     */
    private static final String COLUMN_IMAGE_PATH = "image_path";
    private static final String COLUMN_EXTRA = "extra";

    /**
     * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, which matters because a row
     * id is also a notification id.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_UID + " TEXT NOT NULL UNIQUE, "
            + COLUMN_SCHEDULED_ID + " TEXT NOT NULL, "
            + COLUMN_TITLE + " TEXT NOT NULL, "
            + COLUMN_MESSAGE + " TEXT NOT NULL, "
            + COLUMN_SCHEDULED_AT + " INTEGER NOT NULL, "
            + COLUMN_PRIORITY + " INTEGER NOT NULL, "
            + COLUMN_BADGE + " INTEGER NOT NULL, "
            + COLUMN_IMAGE_PATH + " TEXT, "
            + COLUMN_EXTRA + " TEXT NOT NULL)";
    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * SQLiteOpenHelper opens lazily: the file is created and onCreate runs at the first
     * getWritableDatabase or getReadableDatabase call.
     */
    NotificationPool(@NonNull Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * There is no migration: old rows are discarded and onCreate rebuilds the current schema.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DROP_TABLE);
        onCreate(db);
    }

    /**
     * Stores a notification. An entry with the same identifier is replaced; a null identifier gets
     * a generated unique one.
     *
     * @return the stored notification, or null when the values can't be stored (a null title,
     * message or extra is refused by the NOT NULL columns)
     */
    @Nullable
    PushLocalDataModel add(@Nullable String uId,
                           @NonNull String title,
                           @NonNull Calendar pickupTime,
                           @NonNull String message,
                           @NonNull LocalNotificationPriority priority,
                           int badgeNum,
                           @Nullable String bigImagePath,
                           @NonNull String jsonEtc) {
        // A caller's identifier is kept as is; only a null one is replaced by a random UUID
        // string.
        String id = (uId == null) ? UUID.randomUUID().toString() : uId;

        ContentValues values = new ContentValues();
        values.put(COLUMN_UID, id);
        values.put(COLUMN_SCHEDULED_ID, (uId == null) ? "" : uId);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_MESSAGE, message);
        // Stored in milliseconds, so the same instant always compares the same way regardless of
        // the Calendar's time zone.
        values.put(COLUMN_SCHEDULED_AT, pickupTime.getTimeInMillis());
        values.put(COLUMN_PRIORITY, priority.getPriorityValue());
        values.put(COLUMN_BADGE, badgeNum);
        values.put(COLUMN_IMAGE_PATH, bigImagePath);
        values.put(COLUMN_EXTRA, jsonEtc);

        long rowId;
        try (SQLiteDatabase db = getWritableDatabase()) {
            // REPLACE removes the row holding the same uid; a NOT NULL violation still aborts.
            rowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            OmoteLog.printStackTrace(e);
            return null;
        }
        // -1 is the framework's failure result; it gets the same null as a thrown SQLException.
        if (rowId == -1) {
            return null;
        }

        try {
            // The model is built from the values just written plus the new row id, without reading
            // the row back.
            return new PushLocalDataModel(toJson(rowId, values));
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * Reads every stored notification. An element is null when its row can't be read.
     */
    @NonNull
    Iterator<PushLocalDataModel> getNotificationObjectListIterator() {
        List<PushLocalDataModel> list = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_SCHEDULED_AT)) {
            while (cursor.moveToNext()) {
                // Collecting into a list lets the cursor and database close before the caller
                // starts iterating.
                list.add(readModel(cursor));
            }
        }
        return list.iterator();
    }

    void removeNotificationFromDB(@Nullable String uId) {
        if (uId == null) {
            // uid is NOT NULL, so no entry matches.
            return;
        }
        try (SQLiteDatabase db = getWritableDatabase()) {
            // An identifier that isn't stored deletes nothing and raises no error.
            db.delete(TABLE_NAME, COLUMN_UID + " = ?", new String[]{uId});
        }
    }

    void removeAllNotification() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A null where clause deletes every row; the AUTOINCREMENT counter is kept, so new row
            // ids keep growing.
            db.delete(TABLE_NAME, null, null);
        }
    }

    /**
     * Removes the entries whose fire time has passed, and the given notification's entry.
     */
    void removePassedAndSameNotificationFromDB(@Nullable PushLocalDataModel pushNotificationObj) {
        // The cut-off is read once and passed as a string because selection arguments bind as
        // text; the column's INTEGER affinity makes SQLite compare it as a number. An entry due at
        // 1000 is removed when now is 1000, as the test is <=.
        String now = String.valueOf(System.currentTimeMillis());
        try (SQLiteDatabase db = getWritableDatabase()) {
            if (pushNotificationObj == null) {
                db.delete(TABLE_NAME, COLUMN_SCHEDULED_AT + " <= ?", new String[]{now});
            } else {
                // The given model's id is the uid that toJson put under KEY_ID, so it matches the
                // uid column.
                db.delete(TABLE_NAME,
                        COLUMN_SCHEDULED_AT + " <= ? OR " + COLUMN_UID + " = ?",
                        new String[]{now, pushNotificationObj.getId()});
            }
        }
    }

    /**
     * Drops the table and creates it again, empty.
     */
    void recreateDB() {
        // Unlike removeAllNotification, dropping the table also drops its AUTOINCREMENT counter,
        // so row ids start again from 1.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.execSQL(SQL_DROP_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }
    }

    void printAllDB() {
        // Each entry is logged on its own, with the same row text getAllDBDescription joins.
        for (String row : describeRows()) {
            OmoteLog.d(row);
        }
    }

    /**
     * One line per entry, "column=value" pairs; "" when the pool is empty.
     */
    @NonNull
    String getAllDBDescription() {
        StringBuilder builder = new StringBuilder();
        for (String row : describeRows()) {
            // The newline goes only between rows, so a single entry gives a string with no
            // newline.
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(row);
        }
        return builder.toString();
    }

    @NonNull
    private List<String> describeRows() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_SCHEDULED_AT)) {
            // Names come from the cursor, so each line follows the table's column order, starting
            // with _id.
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) {
                        row.append(", ");
                    }
                    // A NULL value reaches append as a null String, so a missing image path shows
                    // as "image_path=null".
                    row.append(columns[i]).append('=').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Nullable
    private static PushLocalDataModel readModel(@NonNull Cursor cursor) {
        try {
            ContentValues values = new ContentValues();
            // Copying into ContentValues lets toJson serve both this path and add.
            values.put(COLUMN_UID, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UID)));
            values.put(COLUMN_SCHEDULED_ID, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SCHEDULED_ID)));
            values.put(COLUMN_TITLE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
            values.put(COLUMN_MESSAGE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE)));
            values.put(COLUMN_SCHEDULED_AT, cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SCHEDULED_AT)));
            values.put(COLUMN_PRIORITY, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRIORITY)));
            values.put(COLUMN_BADGE, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BADGE)));
            values.put(COLUMN_IMAGE_PATH, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_PATH)));
            values.put(COLUMN_EXTRA, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXTRA)));
            // The row id is passed to toJson on its own and becomes the notification id.
            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ROW_ID));
            return new PushLocalDataModel(toJson(rowId, values));
        } catch (JSONException | IllegalArgumentException | IllegalStateException | SQLException e) {
            // A missing column, a NULL in a NOT NULL column or a broken cursor window.
            OmoteLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * Builds the JSON {@link PushLocalDataModel} is made from, out of one row's values.
     */
    @NonNull
    private static JSONObject toJson(long rowId, @NonNull ContentValues values) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PushLocalDataModel.KEY_ID, values.getAsString(COLUMN_UID));
        // Stored as a string, so row 7 gives "7".
        json.put(PushLocalDataModel.KEY_NOTIFICATION_ID, String.valueOf(rowId));
        json.put(PushLocalDataModel.KEY_SCHEDULED_ID, values.getAsString(COLUMN_SCHEDULED_ID));
        json.put(PushLocalDataModel.KEY_TITLE, values.getAsString(COLUMN_TITLE));
        json.put(PushLocalDataModel.KEY_MESSAGE, values.getAsString(COLUMN_MESSAGE));
        // A null image path leaves the key out.
        json.put(PushLocalDataModel.KEY_IMAGE_PATH, values.getAsString(COLUMN_IMAGE_PATH));
        // Kept as a number in the JSON, the milliseconds as stored.
        json.put(PushLocalDataModel.KEY_SCHEDULED_AT, values.getAsLong(COLUMN_SCHEDULED_AT));
        json.put(PushLocalDataModel.KEY_PRIORITY, values.getAsInteger(COLUMN_PRIORITY));
        json.put(PushLocalDataModel.KEY_BADGE, values.getAsInteger(COLUMN_BADGE));
        json.put(PushLocalDataModel.KEY_EXTRA, values.getAsString(COLUMN_EXTRA));
        return json;
    }
}
