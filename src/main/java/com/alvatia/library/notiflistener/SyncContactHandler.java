/*
 * Helpers for identifying a caller: checking whether text looks like a phone number, finding a
 * contact's number by name through the contacts provider, and checking the app database for a
 * caller record. The instance is created lazily and keeps the first context passed to getInstance.
 */
package com.alvatia.library.notiflistener;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.alvatia.library.db.Constant;
import com.alvatia.library.db.Database;

class SyncContactHandler {

    static SyncContactHandler instance;
    Context applicationContext;
    private ContentResolver cr;
    private Cursor cursor;

    private SyncContactHandler(Context context) {
        applicationContext = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static SyncContactHandler getInstance(Context context) {
        if (instance == null)
            instance = new SyncContactHandler(context);
        return instance;
    }

    public static boolean isValidPhoneNo(CharSequence phoneNo) {
        return !TextUtils.isEmpty(phoneNo) && Patterns.PHONE.matcher(phoneNo).matches();
    }

    /**
     * The lint suppression covers getColumnIndex, which returns -1 for a missing column. NUMBER is
     * in the projection, so the column exists.
     */
    @SuppressLint("Range")
    public String selectionContactWithName(String name) {
        cr = applicationContext.getContentResolver();
        String phoneNumber = "";
        // In phone rows, data4 holds Phone.NORMALIZED_NUMBER, so the name is matched as a
        // substring of either the display name or the normalized number.
        String select = "(display_name LIKE ?) OR (data4 LIKE ?)";
        // Wildcards wrap the name, and any % or _ inside it also acts as a LIKE wildcard.
        String[] selectArgs = new String[]{"%" + name + "%", "%" + name + "%"};
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
        try {
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, select, selectArgs, null);
        } catch (Exception e) {
            // The field must not keep the previous call's closed cursor.
            cursor = null;
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Returns the first non-empty number among the matching rows and closes the cursor
                // before returning.
                while (cursor.moveToNext()) {
                    phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    if (!TextUtils.isEmpty(phoneNumber)) {
                        cursor.close();
                        return phoneNumber;
                    }
                }
            }
            cursor.close();
        }
        return "";
    }


    /**
     * Opens the database and delegates the lookup to Database.getCallerByMSISDN, returning true
     * only for a non-null record. Any exception leaves the result false.
     */
    public static boolean getCallerID(String msisdn, Context context) {
        boolean found = false;
        final Database db = new Database(
                Constant.PATH_DATABASE,
                2, true, 0);
        try {
            db.open();
            db.openReadOnly();
            if (Database.getCallerByMSISDN(msisdn, context) != null) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whether or not the try threw, because every exception is caught above.
        db.close();
        return found;
    }
}
