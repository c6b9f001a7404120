package com.selletec.floatingwindows.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.selletec.floatingwindows.view.BackListenerLayout;

/**
 * Root view of a floating window. Its content comes from onCreateView, which runs once, when a
 * FloatingWindowController first shows the view, so subclass fields set in their constructors
 * are ready by then. dismiss() takes the window off the screen, and so does the back key.
 */
public abstract class FloatingWindowView extends BackListenerLayout {

    /**
     * The window manager holding this view while it is shown; null when it is not.
     */
    private WindowManager mWindowManager;
    private boolean mContentCreated;

    public FloatingWindowView(Context context) {
        super(context);
        // Goes through subclass overrides of dismiss(), so they can release their players first.
        setOnBackListener(this::dismiss);
    }

    /**
     * Builds the window's content. The returned view's layout params, if any, size it inside
     * the window.
     */
    public abstract View onCreateView(LayoutInflater inflater);

    /**
     * Takes the window off the screen. Does nothing when the view is not shown, so it may be
     * called again after the first time.
     */
    public void dismiss() {
        if (mWindowManager != null) {
            WindowManager windowManager = mWindowManager;
            mWindowManager = null;
            windowManager.removeViewImmediate(this);
        }
    }

    /**
     * Creates the content on the first call, then adds this view to the window manager, or moves
     * it to the new params when it is already shown there.
     */
    void show(WindowManager windowManager, WindowManager.LayoutParams params) {
        if (!mContentCreated) {
            mContentCreated = true;
            addView(onCreateView(LayoutInflater.from(getContext())));
        }
        if (mWindowManager == null) {
            windowManager.addView(this, params);
            mWindowManager = windowManager;
        } else {
            mWindowManager.updateViewLayout(this, params);
        }
    }
}
