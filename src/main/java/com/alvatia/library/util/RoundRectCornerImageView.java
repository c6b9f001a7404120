/*
 * Draws its image inside a rounded rectangle matching the view's current size, with fixed 95-pixel
 * corners. The constructors create the reusable path via init, and each onDraw rebuilds the clip
 * before the image is painted.
 */
package com.alvatia.library.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundRectCornerImageView extends AppCompatImageView {

    private final float radius = 95.0f;
    private Path path;
    private RectF rect;

    public RoundRectCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect = new RectF(0, 0, this.getWidth() , this.getHeight() );
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip is set before super.onDraw so the image is cut to the rounded shape. The
        // background, drawn before onDraw, is not clipped.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
