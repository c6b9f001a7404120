/*
 * A text view that shows its text in the lato_bold font resource. Each constructor calls the
 * superclass first and then init, which sets the typeface.
 */
package com.alvatia.library.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.alvatia.library.R;

public class TextViewLatoBold extends AppCompatTextView {
    public TextViewLatoBold(Context context) {
        super(context);
        init(context);
    }

    public TextViewLatoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextViewLatoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Runs after the superclass has applied XML attributes, so any font set in the layout is
        // replaced by this one.
        setTypeface(ResourcesCompat.getFont(context, R.font.lato_bold));
    }
}
