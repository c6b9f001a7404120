package com.alvatia.library.icallservices.widgetDialpad.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

/**
 * Show, hide and resize animations for the dialpad's floating action button.
 */
public class AnimUtils {

    /**
     * Makes the view visible and grows it from nothing to full size.
     *
     * @param durationMs   length of the animation
     * @param startDelayMs delay before it starts
     */
    public static void scaleIn(View view, int durationMs, int startDelayMs) {
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = view.animate().scaleX(1f).scaleY(1f)
                .setInterpolator(AnimationUtils.loadInterpolator(view.getContext(),
                        android.R.interpolator.fast_out_slow_in))
                .setDuration(durationMs)
                .setStartDelay(startDelayMs)
                .setListener(null);
        animator.start();
        // The view's animator keeps its start delay for later animate() calls on the same view
        // (FloatingActionButtonController.align uses the container's), so it is put back to 0
        // once this animation has started with it.
        animator.setStartDelay(0);
    }

    /**
     * Shrinks the view to nothing, then hides it (GONE) unless the animation was cancelled.
     */
    public static void scaleOut(final View view, int durationMs) {
        view.animate().scaleX(0f).scaleY(0f)
                .setInterpolator(AnimationUtils.loadInterpolator(view.getContext(),
                        android.R.interpolator.fast_out_slow_in))
                .setDuration(durationMs)
                .setStartDelay(0)
                .setListener(null)
                .withEndAction(() -> view.setVisibility(View.GONE))
                .start();
    }

    /**
     * Makes the view visible and fades it in from transparent.
     *
     * @param listener told of the animation's start and end; may be null
     */
    public static void fadeIn(View view, int durationMs, int startDelayMs, Animator.AnimatorListener listener) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = view.animate().alpha(1f)
                .setInterpolator(new LinearInterpolator())
                .setDuration(durationMs)
                .setStartDelay(startDelayMs)
                .setListener(listener);
        animator.start();
        // See scaleIn: the delay must not carry over to the view's next animation.
        animator.setStartDelay(0);
    }

    /**
     * Fades the view out, then hides it (GONE) unless the animation was cancelled.
     *
     * @param listener told of the animation's start and end; may be null
     */
    public static void fadeOut(final View view, int durationMs, Animator.AnimatorListener listener) {
        view.animate().alpha(0f)
                .setInterpolator(new LinearInterpolator())
                .setDuration(durationMs)
                .setStartDelay(0)
                .setListener(listener)
                .withEndAction(() -> view.setVisibility(View.GONE))
                .start();
    }

    /**
     * Animates the view's layout width and height from their current size to the new ones, over
     * ValueAnimator's default duration. A view not yet laid out starts from its layout params.
     */
    public static void changeDimensions(final View view, final int targetWidth, final int targetHeight) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int startWidth = view.getWidth() > 0 ? view.getWidth() : params.width;
        final int startHeight = view.getHeight() > 0 ? view.getHeight() : params.height;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            params.width = Math.round(startWidth + (targetWidth - startWidth) * fraction);
            params.height = Math.round(startHeight + (targetHeight - startHeight) * fraction);
            view.requestLayout();
        });
        animator.start();
    }
}
