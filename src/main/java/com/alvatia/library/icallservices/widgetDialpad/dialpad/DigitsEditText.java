/*
 * An edit field for dialpad digits that inherits text resizing from ResizingTextEditText and keeps
 * the soft keyboard from appearing. The constructor turns off suggestions and keyboard-on-focus.
 * The focus and touch overrides let the superclass handle the event first, then hide any keyboard
 * the input method manager reports as active for this view.
 */
package com.alvatia.library.icallservices.widgetDialpad.dialpad;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.alvatia.library.icallservices.widgetDialpad.widget.ResizingTextEditText;

public class DigitsEditText extends ResizingTextEditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int inputType = getInputType();
        // Prevents keyboard from showing
        setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The field still takes focus and shows a cursor; only the automatic keyboard on focus is
        // suppressed.
        setShowSoftInputOnFocus(false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Keep the soft keyboard hidden when the focus changes.
        final InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive(this) limits the hide call to cases where this view is the input method's
        // current target.
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first, so cursor placement and focus happen before the keyboard is
        // hidden; its result is returned unchanged.
        boolean result = super.onTouchEvent(event);

        // Keep the soft keyboard hidden after a touch on the field.
        final InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
        return result;
    }
}
