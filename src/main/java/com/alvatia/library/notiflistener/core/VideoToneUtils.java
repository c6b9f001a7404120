/*
 * Keeps one shared instance that builds a VodeoToneWidget for a phone number and shows it as a
 * floating window anchored at the top-left corner. For incoming calls the position is chosen from
 * the caller's stored video ratio, read through Database; outgoing calls use getYX. Only the most
 * recently shown widget is remembered, so dismissView acts on that one alone.
 */
package com.alvatia.library.notiflistener.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.selletec.floatingwindows.service.FloatingWindowController;
import com.alvatia.library.db.Constant;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.Database;

public class VideoToneUtils {

    private static VideoToneUtils util;
    private final Context appContext;
    private final FloatingWindowController fwc;
    /**
     * Replaced on every showView with a non-empty number; older widgets are no longer reachable
     * from here.
     */
    private VodeoToneWidget view;
    private static final String VIDEO_VIEW_ID = "MVC2017";

    /**
     * The application context of the first call's context is kept for the life of the instance,
     * and contexts passed later are ignored.
     */
    public static VideoToneUtils getInstance(Context mContext) {
        if (util == null) {
            util = new VideoToneUtils(mContext);
        }
        return util;
    }

    private VideoToneUtils(Context context) {
        this.appContext = context.getApplicationContext();
        fwc = FloatingWindowController.create(context.getApplicationContext());
    }

    /**
     * A null or empty number shows nothing and leaves view unchanged.
     */
    public void showView(String msisdn, boolean isPhonestate, boolean isIncoming) throws Exception {

        if (!TextUtils.isEmpty(msisdn)) {
            view = new VodeoToneWidget(appContext, VIDEO_VIEW_ID, msisdn, isPhonestate, isIncoming, false);

            int[] xy;
            if (isIncoming) {
                Database database = new Database(Constant.PATH_DATABASE, 2, true, 0);
                database.open();
                database.openReadOnly();
                ContactItem caller = Database.getCallerByMSISDN(msisdn, appContext);
                if (caller != null) {
                    String ratio = caller.getRatio();
                    if (!TextUtils.isEmpty(ratio)) {
                        // Example with screen width 1080 and ratio "9:16": getFullXY(0.7) gives
                        // window width 756, x = (1080 - 756) / 2 = 162 and y = 99 + 50 + 378 =
                        // 527.
                        switch (ratio) {
                            case "9:16":
                                xy = view.getFullXY(0.7);
                                break;
                            case "4:5":
                                xy = view.getTopXY(0.7);
                                break;
                            case "3:4":
                                xy = view.getTopXY(0.8);
                                break;
                            default:
                                xy = view.getXY();
                        }
                    } else {
                        xy = view.getXY();
                    }

                } else {
                    xy = view.getXY();
                }

            } else {
                xy = view.getYX();
            }
            fwc.showAtLocation(view, Gravity.TOP | Gravity.START, xy[0], xy[1]);
        }
    }

    public void dismissView() {
        // Does nothing before the first showView with a non-empty number.
        if (fwc == null || view == null) return;
        view.dismiss();
    }
}
