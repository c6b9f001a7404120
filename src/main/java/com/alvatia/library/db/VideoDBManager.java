/*
 * Stores the last video path for each caller id through DBHelper handles. One instance is created
 * on the first getInstance call and returned from then on. Both writers try an insert first and,
 * when the UNIQUE caller_id makes it throw, update the row with that caller_id instead. One writer
 * targets tbl_video_caller and the other the video_path column of tbl_caller. getLastPath reads
 * back only the tbl_video_caller value, returning null when the caller has no row.
 */
package com.alvatia.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class VideoDBManager {
    static final String TAG = VideoDBManager.class.getSimpleName();
    DBHelper dbHelper;
    /**
     * Built on the first getInstance call, using that call's context; later contexts are ignored.
     */
    static VideoDBManager instance;

    public VideoDBManager(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    public static VideoDBManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDBManager(context);
        }

        return instance;
    }

    /**
     * Example: ("A", "x.mp4") on an empty table returns the new row id; a second call with ("A",
     * "y.mp4") hits the UNIQUE caller_id, then the update returns 1.
     */
    public long insertOrUpdateVideo(String id, String video) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long result = 0;
        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put(VideoTable.Entry.COLUMN_NAME_CALLER_ID, id);
            contentValues.put(VideoTable.Entry.COLUMN_NAME_LAST_PATH, video);
            result = db.insertOrThrow(VideoTable.Entry.TABLE_NAME, null, contentValues);
        } catch (SQLException e) {
            // The values still hold caller_id, which the update writes back unchanged.
            contentValues.put(VideoTable.Entry.COLUMN_NAME_LAST_PATH, video);
            String[] args = new String[]{id};
            result = db.update(VideoTable.Entry.TABLE_NAME, contentValues, VideoTable.Entry.COLUMN_NAME_CALLER_ID + "=?", args);
        }

        return result;
    }

    /**
     * A successful insert here creates a tbl_caller row holding only caller_id and video_path,
     * with every other column NULL.
     */
    public long insertOrUpdatePath(String id, String video) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long result = 0;
        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put(UserTable.UserEntry.COLUMN_NAME_CALLER_ID, id);
            contentValues.put(UserTable.UserEntry.COLUMN_NAME_PATH, video);
            result = db.insertOrThrow(UserTable.UserEntry.TABLE_NAME, null, contentValues);
        } catch (SQLException e) {
            contentValues.put(UserTable.UserEntry.COLUMN_NAME_PATH, video);
            String[] args = new String[]{id};
            result = db.update(UserTable.UserEntry.TABLE_NAME, contentValues, UserTable.UserEntry.COLUMN_NAME_CALLER_ID + "=?", args);
        }

        return result;
    }

    /**
     * Returns null when no row has this caller id, and the stored path otherwise.
     */
    public String getLastPath(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(VideoTable.Entry.TABLE_NAME, VideoTable.ALL_COLUMNS,
                VideoTable.Entry.COLUMN_NAME_CALLER_ID + "=?",
                new String[]{id}, null, null, null);

        String lastPath = "";

        // moveToFirst is false on an empty cursor, so a missing row takes the null branch.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            lastPath = cursor.getString(cursor.getColumnIndex(VideoTable.Entry.COLUMN_NAME_LAST_PATH));
        } else {
            lastPath = null;
        }

        // Closed on both branches before returning.
        cursor.close();

        return lastPath;
    }
}
