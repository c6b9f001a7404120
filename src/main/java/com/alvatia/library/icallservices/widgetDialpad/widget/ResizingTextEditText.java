/*
 * An EditText that passes its XML text size and a minimum size to ViewUtil.resizeText whenever its
 * text or its dimensions change, so the text size can be recomputed for the new content or width.
 */
package com.alvatia.library.icallservices.widgetDialpad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alvatia.library.R;
import com.alvatia.library.icallservices.widgetDialpad.util.ViewUtil;

public class ResizingTextEditText extends EditText {

    /**
     * Captured once in the constructor, before any resize call, so later size changes never move
     * this base value.
     */
    private final int mOriginalTextSize;
    private final int mMinTextSize;

    public ResizingTextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Remember the text size from the XML definition
        mOriginalTextSize = (int) getTextSize();

        final TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // When the attribute is absent, the minimum defaults to the original size, so both bounds
        // passed to resizeText are equal.
        mMinTextSize = (int) a.getDimension(R.styleable.ResizingText_resizing_text_min_size,
        		mOriginalTextSize);
        a.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width can change whether the same text fits, so the resize runs again after the
        // superclass records the new size.
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }
}
