package com.alvatia.library.icallservices.widgetDialpad.util;

import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

/**
 * View helpers for the dialpad widgets.
 */
public class ViewUtil {

    /**
     * Gives the floating action button's container a round outline and clips it to that, so it
     * draws and casts its shadow as a circle. The outline follows the view's own size, so it stays
     * round after FloatingActionButtonController.resize; the resources are not needed for it.
     */
    public static void setupFloatingActionButton(View view, Resources resources) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Sets the text size (in pixels) to the largest one, from originalTextSize down to
     * minTextSize, at which the whole text fits the view's width inside its padding. Text that
     * does not fit even at minTextSize gets minTextSize. Does nothing while the view has no width
     * yet (it runs again from onSizeChanged).
     */
    public static void resizeText(TextView textView, int originalTextSize, int minTextSize) {
        final int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (available <= 0) {
            return;
        }
        final String text = textView.getText().toString();
        final Paint paint = new Paint(textView.getPaint());
        int size = originalTextSize;
        paint.setTextSize(size);
        float textWidth = paint.measureText(text);
        if (textWidth > available) {
            // Text width grows about linearly with its size, so start from the proportional size
            // and step down a pixel at a time while it still does not fit.
            size = Math.max(minTextSize, (int) (originalTextSize * available / textWidth));
            paint.setTextSize(size);
            while (size > minTextSize && paint.measureText(text) > available) {
                size--;
                paint.setTextSize(size);
            }
        }
        if (textView.getTextSize() != size) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
