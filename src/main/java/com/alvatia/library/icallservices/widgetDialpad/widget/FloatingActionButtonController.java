package com.alvatia.library.icallservices.widgetDialpad.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageButton;

import com.alvatia.library.R;
import com.alvatia.library.icallservices.widgetDialpad.animation.AnimUtils;
import com.alvatia.library.icallservices.widgetDialpad.util.ViewUtil;

/**
 * Controls the position, size and animations of a floating action button.
 */
public class FloatingActionButtonController {
    /**
     * Horizontal positions for align(). Any other value gives a translation of 0, the same as
     * ALIGN_MIDDLE.
     */
    public static final int ALIGN_MIDDLE = 0;
    public static final int ALIGN_QUARTER_END = 1;
    public static final int ALIGN_END = 2;

    private static final int FAB_ICON_FADE_OUT_DURATION = 66;
    private static final int FAB_SCALE_IN_DURATION = 266;
    private static final int FAB_SCALE_IN_FADE_IN_DELAY = 100;

    private final View mFloatingActionButtonContainer;
    private final ImageButton mFloatingActionButton;
    private final Interpolator mFabInterpolator;
    private final int mAnimationDuration;
    private final int mFloatingActionButtonMarginRight;
    private final int mFloatingActionButtonWidth;
    /**
     * Zero until setScreenWidth is called. align() does nothing while it is zero.
     */
    private int mScreenWidth;

    public FloatingActionButtonController(Activity activity, View container,
                                          ImageButton floatingActionButton) {
        final Resources resources = activity.getResources();
        mFabInterpolator = AnimationUtils.loadInterpolator(
                activity, android.R.interpolator.fast_out_slow_in);
        mFloatingActionButtonWidth =
                resources.getDimensionPixelSize(R.dimen.floating_action_button_width);
        mFloatingActionButtonMarginRight =
                resources.getDimensionPixelOffset(R.dimen.floating_action_button_margin_right);
        mAnimationDuration =
                resources.getInteger(R.integer.floating_action_button_animation_duration);
        mFloatingActionButtonContainer = container;
        mFloatingActionButton = floatingActionButton;
        ViewUtil.setupFloatingActionButton(mFloatingActionButtonContainer, resources);
    }

    public void setScreenWidth(int width) {
        mScreenWidth = width;
    }

    public void setVisible(boolean isVisible) {
        mFloatingActionButtonContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return mFloatingActionButtonContainer.getVisibility() == View.VISIBLE;
    }

    public void changeIcon(Drawable icon, String contentDescription) {
        // The drawable is compared by reference, so an equal but distinct Drawable instance still
        // resets the button. The button must already have a content description, because its value
        // is dereferenced here.
        if (mFloatingActionButton.getDrawable() != icon ||
                !mFloatingActionButton.getContentDescription().equals(contentDescription)) {
            mFloatingActionButton.setImageDrawable(icon);
            mFloatingActionButton.setContentDescription(contentDescription);
        }
    }

    /**
     * Shifts the floating action button horizontally by the given fraction of the
     * ALIGN_END translation.
     *
     * @param width The fraction of the ALIGN_END translation to apply
     */
    public void onPageScrolled(float width) {
        // width is a fraction, not pixels. 0 keeps the button centred and 1 moves it to the
        // ALIGN_END spot. With ALIGN_END = 408 px, 0.5 gives 204.
        mFloatingActionButtonContainer.setTranslationX(
                (int) (width * getTranslationXForAlignment(ALIGN_END)));
    }

    /**
     * Set the horizontal position of the button.
     *
     * @param align One of ALIGN_MIDDLE, ALIGN_QUARTER_END, or ALIGN_END to signify
     *              the button's new position.
     */
    public void align(int align, boolean animate) {
        // No offset, so any vertical translation is reset to 0.
        align(align, 0, 0, animate);
    }

    /**
     * Set the position of the button.
     *
     * @param align One of ALIGN_MIDDLE, ALIGN_QUARTER_END, or ALIGN_END to signify
     *              the button's new position.
     * @param offsetX Use to offset translation from ALIGN edges, as an absolute pixel value.
     * @param offsetY Vertical translation, as an absolute pixel value.
     */
    public void align(int align, int offsetX, int offsetY, boolean animate) {
        // Skip the fab alignment if the width has not been set (via setScreenWidth)
        if (mScreenWidth == 0) {
            return;
        }

        final int newTranslationX = getTranslationXForAlignment(align);

        // The button only animates when the container is on screen. Otherwise the translation is
        // set at once, so a later show starts in place.
        if (animate && mFloatingActionButtonContainer.isShown()) {
            // offsetX is added after the RTL sign flip, so the offset is not mirrored in RTL
            // layouts.
            mFloatingActionButtonContainer.animate().translationX(newTranslationX + offsetX)
                    .translationY(offsetY)
                    .setInterpolator(mFabInterpolator)
                    .setDuration(mAnimationDuration)
                    .start();
        } else {
            mFloatingActionButtonContainer.setTranslationX(newTranslationX + offsetX);
            mFloatingActionButtonContainer.setTranslationY(offsetY);
        }
    }

    /**
     * Width and height get the same value, so the container stays square.
     */
    public void resize(int newWidthAndHeight, boolean animate) {
        if (animate) {
            AnimUtils.changeDimensions(mFloatingActionButtonContainer,
                    newWidthAndHeight, newWidthAndHeight);
        } else {
            mFloatingActionButtonContainer.getLayoutParams().width = newWidthAndHeight;
            mFloatingActionButtonContainer.getLayoutParams().height = newWidthAndHeight;
            mFloatingActionButtonContainer.requestLayout();
        }
    }

    /**
     * Show the button and play the enter animation.
     *
     * @param startDelayMs The delay before starting the animation, in milliseconds.
     */
    public void scaleIn(int startDelayMs) {
        // The container is made visible before the animations start. The icon fade begins 100 ms
        // after the scale, and both run for 266 ms.
        setVisible(true);
        // Perform scale animation on container view
        AnimUtils.scaleIn(
                mFloatingActionButtonContainer, FAB_SCALE_IN_DURATION, startDelayMs);
        // Perform a delayed fade-in animation on the actual button
        AnimUtils.fadeIn(mFloatingActionButton, FAB_SCALE_IN_DURATION,
                startDelayMs + FAB_SCALE_IN_FADE_IN_DELAY, null);
    }

    /**
     * Puts alpha and scale straight back to their shown values without any animation.
     */
    public void resetIn() {
        mFloatingActionButton.setAlpha(1f);
        mFloatingActionButton.setVisibility(View.VISIBLE);
        mFloatingActionButtonContainer.setScaleX(1);
        mFloatingActionButtonContainer.setScaleY(1);
    }

    /**
     * Hide the button and play the exit animation.
     */
    public void scaleOut() {
        AnimUtils.scaleOut(mFloatingActionButtonContainer, mAnimationDuration);
        // The icon fades over a fixed 66 ms, independent of the container's resource-defined scale
        // duration.
        AnimUtils.fadeOut(mFloatingActionButton, FAB_ICON_FADE_OUT_DURATION, null);
    }

    /**
     * Translation is relative to the centre position, since ALIGN_MIDDLE yields 0. ALIGN_END
     * example: screen 1080, button 168, margin 48 gives 540 - 84 - 48 = 408. Integer division
     * truncates.
     */
    public int getTranslationXForAlignment(int align) {
        int newTranslationX = 0;
        switch (align) {
            case ALIGN_MIDDLE:
                break;
            case ALIGN_QUARTER_END:
                newTranslationX = mScreenWidth / 4;
                break;
            case ALIGN_END:
                newTranslationX = mScreenWidth / 2 - mFloatingActionButtonWidth / 2
                        - mFloatingActionButtonMarginRight;
                break;
        }
        final boolean isRtl = isLayoutRtl();
        if (isRtl) {
            // In RTL layouts the button moves toward the left edge instead.
            newTranslationX *= -1;
        }
        return newTranslationX;
    }

    private boolean isLayoutRtl() {
        return mFloatingActionButtonContainer.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

}
