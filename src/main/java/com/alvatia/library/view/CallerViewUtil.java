/*
 * Shows and removes a floating caller window for a phone number through one shared instance. That
 * instance holds the application context, a floating-window controller and the last view it
 * created. showView builds and places a VideoToneView only when the number resolves to a contact,
 * and dismissView closes that view.
 */
package com.alvatia.library.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.selletec.floatingwindows.service.FloatingWindowController;
import com.alvatia.library.db.Constant;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.Database;

public class CallerViewUtil {
    /**
     * Holds only the latest view from showView; each found contact replaces it, so dismissView
     * acts on that one.
     */
    private VideoToneView view;

    private static CallerViewUtil util;
    /**
     * Lazily creates one shared instance. The application context of the first call's context is
     * kept, and contexts passed later are ignored.
     */
    public static CallerViewUtil getInstance(Context context){
        if(util == null){
            util = new CallerViewUtil(context);
        }
        return util;
    }
    private final Context appContext;
    private final static String VIDEO_VIEW_ID = "MVC2017";
    private final FloatingWindowController fwc;
    private CallerViewUtil(Context context){
        appContext = context.getApplicationContext();
        fwc = FloatingWindowController.create(appContext);
    }

    /**
     * Does nothing for a null or empty number; any exception during lookup or display is printed
     * and swallowed.
     */
    public void showView(String msisdn, boolean isPhonestate, boolean isIncoming){
        if (!TextUtils.isEmpty(msisdn)) {
            Database db = new Database(Constant.PATH_DATABASE, 2, true, 0);
            try {
                db.open();
                db.openReadOnly();

                ContactItem item = Database.getCallerByMSISDN(msisdn, appContext);

                if(item != null){
                    view = new VideoToneView(appContext, VIDEO_VIEW_ID, msisdn, isPhonestate, isIncoming, false);
                    int[] xy = view.getXY();
                    // START|TOP makes the getXY pair offsets from the top-left corner.
                    fwc.showAtLocation(view, Gravity.START | Gravity.TOP, xy[0], xy[1]);
                }else{
                    System.out.println("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the catch, so the database is closed whether the lookup succeeded or
            // threw.
            db.close();
        }
    }

    public void dismissView(){
        if(fwc != null) {
            if (view != null) {
                view.dismiss();
            }
        }
    }
}
