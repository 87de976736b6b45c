/*
 * Scales the image view in a squash-and-stretch pattern through six timed phases played in order,
 * and can restart itself when it ends. The constructor puts the phases into one outer AnimatorSet.
 * start begins or resumes it, stop pauses it and sets a flag that keeps the end listener from
 * looping, and reset seeks it back to time zero. Exceptions from these calls are recorded in
 * Crashlytics instead of being thrown.
 */
package com.telraria.bailataan.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class RubberBandAnimation {

    /**
     * Outer set that plays the six phases in sequence; every public method acts on it.
     */
    private final AnimatorSet mAnimation;
    /**
     * Set by stop and cleared by start; the loop listener restarts the set only while it is false.
     */
    private boolean mPaused;

    public RubberBandAnimation(final View view, final View image) {
        this(view, image, 500, 1000, true);
    }

    public RubberBandAnimation(final View view, final View image, long delay, long duration, boolean infinite) {

        // When the first view is not hardware accelerated, both views are given a hardware layer
        // for the scale changes.
        if (!view.isHardwareAccelerated()) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mPaused = false;

        AnimatorSet[] animations = new AnimatorSet[] {
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
        };

        mAnimation = new AnimatorSet();
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setStartDelay(delay);

        // The restart listener is added only in infinite mode; without it the sequence plays once.
        if (infinite) {

            mAnimation.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {

                    super.onAnimationEnd(animation);

                    try {

                        // The start delay applies only to the first run; clearing it lets each
                        // later loop begin right after the previous one ends.
                        if (mAnimation.getStartDelay() > 0)
                            mAnimation.setStartDelay(0);

                        if (!mPaused)
                            mAnimation.start();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

        mAnimation.playSequentially(
                animations[0],
                animations[1],
                animations[2],
                animations[3],
                animations[4],
                animations[5]);

        // Phase lengths are fractions of duration that sum to 1.0: with the default 1000 ms they
        // are 300, 100, 100, 150, 100 and 250 ms. Each phase animates from the current scale to
        // its targets, swapping between wide-and-short and narrow-and-tall by shrinking amounts.
        animations[0].setDuration((long) (duration * 0.3f));
        animations[0].playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 1.25f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 0.75f));

        animations[1].setDuration((long) (duration * 0.1f));
        animations[1].playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 0.75f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 1.25f));

        animations[2].setDuration((long) (duration * 0.1f));
        animations[2].playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 1.15f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 0.85f));

        animations[3].setDuration((long) (duration * 0.15f));
        animations[3].playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 0.95f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 1.05f));

        animations[4].setDuration((long) (duration * 0.1f));
        animations[4].playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 1.05f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 0.95f));

        // The last phase returns both axes to 1.0, so every loop ends at normal size.
        animations[5].setDuration((long) (duration * 0.25f));
        animations[5].playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 1.0f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 1.0f));
    }

    public void start() {

        try {

            // A set paused by stop resumes where it stopped instead of starting over.
            if (mAnimation.isPaused()) {
                mAnimation.resume();

            } else {
                mAnimation.start();
            }

            mPaused = false;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void reset() {

        try {

            // Seeks playback back to time zero.
            mAnimation.setCurrentPlayTime(0);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void stop() {

        try {

            mAnimation.pause();
            mPaused = true;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
