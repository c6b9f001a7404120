/*
 * Holds the schema of tbl_caller: its table and column names, its CREATE and DROP statements, and
 * the column projection used by the lookups. Database and VideoDBManager use these constants
 * instead of literal names, so a column renamed here changes every query and insert together. The
 * UNIQUE caller_id and msisdn columns are what make inserts of a known contact throw and fall back
 * to updates.
 */
package com.alvatia.library.db;

import android.provider.BaseColumns;

public final class UserTable {
    private UserTable() {
    }

    /**
     * BaseColumns supplies _ID, which the CREATE statement makes the INTEGER PRIMARY KEY.
     */
    public static class UserEntry implements BaseColumns {
        public static final String TABLE_NAME = "tbl_caller";
        public static final String COLUMN_NAME_CALLER_ID = "caller_id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_MSISDN = "msisdn";
        public static final String COLUMN_NAME_PIC = "caller_pic";
        public static final String COLUMN_NAME_STATUS = "status_caller";
        public static final String COLUMN_NAME_DEVICE = "device";
        public static final String COLUMN_NAME_PATH = "video_path";
        public static final String COLUMN_NAME_VIDEO = "video_caller";
        public static final String COLUMN_LIKE_STATUS = "like_status";
        public static final String COLUMN_TOTAL_VIDEO_LIKES = "total_video_likes";
        public static final String COLUMN_PROFILES = "profiles";
        public static final String COLUMN_NAME_RATIO = "ratio";
        public static final String COLUMN_NAME_DURATION = "duration";
    }

    /**
     * Every column is TEXT, including like_status and total_video_likes. SQLite allows several
     * rows with a NULL caller_id or msisdn despite UNIQUE.
     */
    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE "
            + UserEntry.TABLE_NAME + " (" + UserEntry._ID
            + " INTEGER PRIMARY KEY," + UserEntry.COLUMN_NAME_CALLER_ID
            + " TEXT UNIQUE," + UserEntry.COLUMN_NAME_NAME + " TEXT,"
            + UserEntry.COLUMN_NAME_MSISDN + " TEXT UNIQUE," + UserEntry.COLUMN_NAME_PIC
            + " TEXT," + UserEntry.COLUMN_NAME_STATUS
            + " TEXT," + UserEntry.COLUMN_NAME_DEVICE
            + " TEXT," + UserEntry.COLUMN_NAME_PATH
            + " TEXT," + UserEntry.COLUMN_PROFILES
            + " TEXT," + UserEntry.COLUMN_NAME_RATIO
            + " TEXT," + UserEntry.COLUMN_NAME_VIDEO
            + " TEXT," + UserEntry.COLUMN_LIKE_STATUS
            + " TEXT," + UserEntry.COLUMN_TOTAL_VIDEO_LIKES
            + " TEXT," + UserEntry.COLUMN_NAME_DURATION

            + " TEXT)";

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
            + UserEntry.TABLE_NAME;

    /**
     * Omits _id, like_status and total_video_likes, so the lookups cannot read those columns and
     * getColumnIndex returns -1 for any name missing here.
     */
    public static final String ALL_COLUMNS[] = new String[]{
            UserEntry.COLUMN_NAME_CALLER_ID,
            UserEntry.COLUMN_NAME_NAME,
            UserEntry.COLUMN_NAME_MSISDN,
            UserEntry.COLUMN_NAME_PIC,
            UserEntry.COLUMN_NAME_PATH,
            UserEntry.COLUMN_NAME_STATUS,
            UserEntry.COLUMN_NAME_VIDEO,
            UserEntry.COLUMN_NAME_DEVICE,
            UserEntry.COLUMN_PROFILES,
            UserEntry.COLUMN_NAME_RATIO,
            UserEntry.COLUMN_NAME_DURATION
    };
}
