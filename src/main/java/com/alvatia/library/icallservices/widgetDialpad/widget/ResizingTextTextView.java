package com.alvatia.library.icallservices.widgetDialpad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvatia.library.R;
import com.alvatia.library.icallservices.widgetDialpad.util.ViewUtil;

/**
 * {@link TextView} that sets its own text size so that the entire text is always visible.
*/
public class ResizingTextTextView extends TextView {

    /** Original text size, derived from XML definition */
    private final int mOriginalTextSize;
    /** Minimum text size to which the view can be scaled down */
    private final int mMinTextSize;

    /**
     * The original size is captured before any resize, because resizeText changes the text size
     * afterwards.
     */
    public ResizingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Remember the text size from the XML definition
        mOriginalTextSize = (int) getTextSize();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // Without the attribute, the minimum equals the original size. The value is truncated to
        // whole pixels.
        mMinTextSize = (int) a.getDimension(R.styleable.ResizingText_resizing_text_min_size,
        		mOriginalTextSize);
        // The TypedArray is recycled once both values are read.
        a.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Each text change can alter whether the text fits, so it is refitted.
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes the available space, so the text is refitted.
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }
}
