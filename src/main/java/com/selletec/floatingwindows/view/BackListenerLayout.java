package com.selletec.floatingwindows.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Wrapper that takes the back key for everything inside it and hands it to an optional listener.
 */
public class BackListenerLayout extends LinearLayout {
    private OnBackListener mListener;

    public BackListenerLayout(Context context) {
        super(context);
    }

    /**
     * The wrapped view must not already have a parent, or addView throws IllegalStateException.
     */
    public static BackListenerLayout wrapView(View view) {
        BackListenerLayout backView = new BackListenerLayout(view.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backView.setLayoutParams(params);
        backView.addView(view);
        return backView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back (its down and its up) is consumed even when no listener is set, so it never
        // reaches parent views; the listener runs once per press, on the up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //按返回键时, 回调关闭
            if (mListener != null && event.getAction() == KeyEvent.ACTION_UP) mListener.onBackPressed();
            // 如果你不想要继续分发事件，可以返回true,当返回false的时候事件会继续分发下去
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passing null removes the listener, and back is still swallowed.
     */
    public void setOnBackListener(OnBackListener l) {
        this.mListener = l;
    }

    public interface OnBackListener {
        void onBackPressed();
    }
}
