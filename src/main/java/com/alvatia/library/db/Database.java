/*
 * Stores caller contacts in the tbl_caller table and reads them back through one static SQLite
 * handle. An instance first opens that handle, either read-write with file creation or read-only.
 * insertContact then turns a ContactItem into column values, inserting a new row or updating an
 * existing one. The static lookups getCallerByMSISDN and getCallerById normalise their key with
 * Util.formatMSISDNREG, query whatever handle was opened last, and map the first matching row back
 * into a ContactItem. Profiles are kept as Gson JSON text in one column and are parsed back only
 * by the msisdn lookup.
 */
package com.alvatia.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvatia.library.db.UserTable.UserEntry;
import com.alvatia.library.util.Util;

/**
 * Every instance shares one static SQLiteDatabase. Each open call closes and replaces it and
 * close() closes it for all instances, so the last instance opened decides which file the static
 * lookups read.
 */
public class Database {
    final boolean singleInstance;
    final String path;
    static SQLiteDatabase sqliteDatabase;
    /**
     * Appears only in the thread log tag, which lets log lines from different instances be told
     * apart.
     */
    final int id;
    final int logLevel;
    boolean inTransaction;
    /**
     * Shared by insertContact and getCallerByMSISDN, so profiles are written and read with the
     * same JSON mapping.
     */
    private static final Gson gson = new GsonBuilder().create();

    public Database(String path, int id, boolean singleInstance, int logLevel) {
        this.path = path;
        this.singleInstance = singleInstance;
        this.id = id;
        this.logLevel = logLevel;
    }

    public void open() {
        // Creates the file if it is missing. Any handle that another instance opened is closed first.
        if (sqliteDatabase != null && sqliteDatabase.isOpen()) sqliteDatabase.close();
        sqliteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    /**
     * Unlike open(), this does not create the file, and the handle it leaves cannot serve
     * insertContact.
     */
    public void openReadOnly() {
        if (sqliteDatabase != null && sqliteDatabase.isOpen()) sqliteDatabase.close();
        sqliteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                // The corruption handler only prints the database object to standard output and
                // takes no other action.
                System.out.println(dbObj);
            }
        });
    }

    /**
     * Needs open() first. caller_id and msisdn are both UNIQUE, so a repeat of either one makes
     * the insert throw, and the code falls back to updating by msisdn, else by caller_id.
     */
    public void insertContact(ContactItem contactItem) {
        ContentValues values = new ContentValues();
        values.put(UserEntry.COLUMN_NAME_CALLER_ID, contactItem.caller_id);
        values.put(UserEntry.COLUMN_NAME_MSISDN, contactItem.msisdn);
        // name must be non-null; an empty name is stored as "Unknown".
        values.put(UserEntry.COLUMN_NAME_NAME, contactItem.name.isEmpty() ? "Unknown" : contactItem.name);
        values.put(UserEntry.COLUMN_NAME_PIC, contactItem.caller_pic);
        values.put(UserEntry.COLUMN_NAME_VIDEO, contactItem.video_caller);
        values.put(UserEntry.COLUMN_NAME_PATH, contactItem.video_caller);
        values.put(UserEntry.COLUMN_NAME_STATUS, contactItem.status_caller);
        values.put(UserEntry.COLUMN_TOTAL_VIDEO_LIKES, contactItem.total_video_likes);
        values.put(UserEntry.COLUMN_LIKE_STATUS, contactItem.like_status);
        values.put(UserEntry.COLUMN_NAME_DEVICE, contactItem.device);
        values.put(UserEntry.COLUMN_NAME_RATIO, contactItem.ratio);
        // Profiles go into a single TEXT column as JSON; a null profiles object is written as the
        // text null.
        values.put(UserEntry.COLUMN_PROFILES, gson.toJson(contactItem.profiles, ProfileItem.class));
        values.put(UserEntry.COLUMN_NAME_DURATION, contactItem.getDuration());

        // Holds the new row id when the insert succeeds, or the count of changed rows on the
        // update path; it is only logged.
        long update = 0;
        try {
            update = sqliteDatabase.insertOrThrow(
                    UserEntry.TABLE_NAME, null, values);
        } catch (SQLException e) {
            // Row already exists: update it by msisdn, keeping its keys
            values.remove(UserEntry.COLUMN_NAME_CALLER_ID);
            values.remove(UserEntry.COLUMN_NAME_MSISDN);
            // Since msisdn is UNIQUE, this changes at most one row and returns 1 or 0.
            update = updateIfExist(contactItem.msisdn, values, sqliteDatabase);
            // Example: a row holds caller_id A and msisdn 0811, and the new item has A and 0812.
            // The insert fails on caller_id, the update by 0812 changes 0 rows, and the update
            // below moves row A to 0812.
            if (update == 0) {
                // No row has this msisdn, so the conflict came from caller_id: that row takes the
                // new number.
                values.put(UserEntry.COLUMN_NAME_MSISDN, contactItem.msisdn);
                update = sqliteDatabase.update(UserEntry.TABLE_NAME, values, UserEntry.COLUMN_NAME_CALLER_ID + "=?", new String[]{contactItem.caller_id});
            }
            // A logged result of 0 means neither the msisdn nor the caller_id update matched a
            // row.
            Log.d("ContentValues",
                    "CONFLICT, update result : "
                            + update);
        }
    }

    /**
     * Takes the handle as a parameter and returns the number of rows whose msisdn equals the
     * argument and were changed.
     */
    private long updateIfExist(String msisdn, ContentValues values,
                               SQLiteDatabase db) {
        return db.update(UserEntry.TABLE_NAME, values, UserEntry.COLUMN_NAME_MSISDN + "=?",
                new String[]{msisdn});
    }

    public void close() {
        // Closes the shared handle for every instance. It needs a prior open, because the static
        // field is null until then.
        sqliteDatabase.close();
    }

    /**
     * Returns the shared handle, which may be read-write despite the method name, or null before
     * any open.
     */
    public static SQLiteDatabase getReadableDatabase() {
        return sqliteDatabase;
    }

    String getThreadLogTag() {
        Thread current = Thread.currentThread();
        // Example: id 3 on a thread named main with thread id 1 gives "3,main(1)", and the prefix
        // method wraps it as "[3,main(1)] ".
        return id + "," + current.getName() + "(" + current.getId() + ")";
    }

    String getThreadLogPrefix() {
        return "[" + getThreadLogTag() + "] ";
    }


    public static ContactItem getCallerByMSISDN(String msisdn, Context context) throws Exception {
        ContactItem contactItem = null;
        // Uses the stored prefix code when it is non-empty, otherwise "62", and looks the row up
        // by the formatted number.
        msisdn = Util.formatMSISDNREG(msisdn, !TextUtils.isEmpty(Util.getFlutterPrefixCode(context)) ? Util.getFlutterPrefixCode(context) : "62");
        // If formatting leaves an empty key, this returns null without querying.
        if (!TextUtils.isEmpty(msisdn)) {

            // Fails if no instance has opened the shared handle yet.
            Cursor cursor = Database.getReadableDatabase().query(
                    UserTable.UserEntry.TABLE_NAME,
                    UserTable.ALL_COLUMNS, UserTable.UserEntry.COLUMN_NAME_MSISDN + "=?",
                    new String[]{msisdn}, null, null, null
            );
            // Only the first row is read; the UNIQUE msisdn column allows at most one match.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    contactItem = new ContactItem();
                    contactItem.caller_id = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_CALLER_ID));
                    contactItem.name = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_NAME));
                    contactItem.msisdn = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_MSISDN));
                    contactItem.caller_pic = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_PIC));
                    contactItem.status_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_STATUS));
                    contactItem.video_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_VIDEO));
                    contactItem.video_path = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_PATH));
                    contactItem.ratio = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_RATIO));
                    contactItem.duration = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_DURATION));

                    String profiles = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_PROFILES));
                    // A NULL profiles column gives null profiles here.
                    contactItem.profiles = gson.fromJson(profiles, ProfileItem.class);
                }
            }

            if (cursor != null)
                cursor.close();

            return contactItem;
        } else {
            return null;
        }
    }

    public static ContactItem getCallerById(String id, Context context) {
        ContactItem contactItem = null;
        // The caller id goes through the same number formatting as an msisdn, so it must survive
        // that formatting to match.
        id = Util.formatMSISDNREG(id, !TextUtils.isEmpty(Util.getFlutterPrefixCode(context)) ? Util.getFlutterPrefixCode(context) : "62");
        if (!TextUtils.isEmpty(id)) {
            Cursor cursor = Database.getReadableDatabase().query(
                    UserTable.UserEntry.TABLE_NAME,
                    UserTable.ALL_COLUMNS, UserTable.UserEntry.COLUMN_NAME_CALLER_ID + "=?",
                    new String[]{id}, null, null, null
            );

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    contactItem = new ContactItem();
                    contactItem.caller_id = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_CALLER_ID));
                    contactItem.name = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_NAME));
                    contactItem.msisdn = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_MSISDN));
                    contactItem.caller_pic = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_PIC));
                    contactItem.status_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_STATUS));
                    // Unlike the msisdn lookup, this fills video_caller from the video_path column
                    // and profile_status from the status column, and leaves profiles and
                    // video_path unset.
                    contactItem.video_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_PATH));
                    contactItem.ratio = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_RATIO));
                    contactItem.duration = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_DURATION));
                    contactItem.profile_status = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_STATUS));
                }
            }

            if (cursor != null) cursor.close();

            return contactItem;
        }
        return null;
    }
}
