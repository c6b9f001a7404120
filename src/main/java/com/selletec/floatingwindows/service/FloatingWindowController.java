package com.selletec.floatingwindows.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

/**
 * Shows FloatingWindowViews as overlay windows above other apps. The app needs the "display
 * over other apps" permission (SYSTEM_ALERT_WINDOW) for that, or the window manager refuses the
 * window.
 */
public class FloatingWindowController {

    private final WindowManager mWindowManager;

    private FloatingWindowController(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static FloatingWindowController create(Context context) {
        return new FloatingWindowController(context);
    }

    /**
     * Shows the view in its own window, sized to its content, at x, y pixels from the edges that
     * gravity names. Example: Gravity.TOP | Gravity.START with 108, 160 puts its top-left corner
     * 108 px from the left and 160 px from the top. A view already shown is moved there.
     * Touches outside the window go to the apps below it; the window takes key focus so that the
     * back key reaches the view and dismisses it.
     */
    public void showAtLocation(FloatingWindowView view, int gravity, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        view.show(mWindowManager, params);
    }
}
