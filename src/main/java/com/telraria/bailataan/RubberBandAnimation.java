/*
 * Plays a squash-and-stretch pulse on a view by chaining six timed scale steps into one
 * AnimatorSet, which can restart itself after each run. The constructor builds the chain once, and
 * start, stop and reset then drive that same set. The mPaused flag is shared between these calls
 * and the end listener, which decides whether a looping run begins again. Exceptions from control
 * calls are recorded in Crashlytics and are not rethrown.
 */
package com.telraria.bailataan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Rubber band animation
 */
final class RubberBandAnimation {

    /**
     * Animation set
     */
    private final AnimatorSet mAnimation;

    /**
     * Pause state
     */
    private boolean mPaused;

    /**
     * Rubber band animation
     *
     * @param baseView  base view to use as host for animation (probably parent of source view)
     * @param sourceView source view to animate
     */
    RubberBandAnimation(final View baseView, final View sourceView) {
        // default call
        this(baseView, sourceView, 500, 1000L, true);
    }

    /**
     * Rubber band animation
     *
     * @param baseView  base view to use as host for animation (probably parent of source view)
     * @param sourceView source view to animate
     * @param delay      delay starting animation
     * @param duration   duration in ms
     * @param loop       loop indefinetely
     */
    RubberBandAnimation(final View baseView, final View sourceView, final long delay, final long duration, final boolean loop) {
        // initialization
        if (!baseView.isHardwareAccelerated()) {
            // Hardware layers are set on both views only when the base view reports no hardware
            // acceleration; the source view's own state is not checked.
            baseView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            sourceView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // default state
        mPaused = false;
        // The six steps play one after another, so their shares of the duration add up to one full
        // cycle: 0.3 + 0.1 + 0.1 + 0.15 + 0.1 + 0.25 = 1.0.
        final AnimatorSet[] steps = {
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet(),
                new AnimatorSet()
        };
        mAnimation = new AnimatorSet();
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setStartDelay(delay);
        if (loop) {
            // restart without delay after each run unless paused
            mAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        // The start delay applies only to the first run. With the defaults, the
                        // first cycle waits 500 ms, and every later cycle restarts at once.
                        if (mAnimation.getStartDelay() > 0) {
                            mAnimation.setStartDelay(0);
                        }
                        // A run that ends after stop() has set mPaused is not started again.
                        if (!mPaused) {
                            mAnimation.start();
                        }
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            });
        }
        mAnimation.playSequentially(steps[0], steps[1], steps[2], steps[3], steps[4], steps[5]);
        // The cast truncates the fraction, so the default 1000 ms duration gives steps of 300,
        // 100, 100, 150, 100 and 250 ms.
        steps[0].setDuration((long) (0.3f * duration));
        steps[0].playTogether(
                ObjectAnimator.ofFloat(sourceView, "scaleX", 1.25f),
                ObjectAnimator.ofFloat(sourceView, "scaleY", 0.75f)
        );
        steps[1].setDuration((long) (0.1f * duration));
        steps[1].playTogether(
                ObjectAnimator.ofFloat(sourceView, "scaleX", 0.75f),
                ObjectAnimator.ofFloat(sourceView, "scaleY", 1.25f)
        );
        steps[2].setDuration((long) (0.1f * duration));
        steps[2].playTogether(
                ObjectAnimator.ofFloat(sourceView, "scaleX", 1.15f),
                ObjectAnimator.ofFloat(sourceView, "scaleY", 0.85f)
        );
        steps[3].setDuration((long) (0.15f * duration));
        steps[3].playTogether(
                ObjectAnimator.ofFloat(sourceView, "scaleX", 0.95f),
                ObjectAnimator.ofFloat(sourceView, "scaleY", 1.05f)
        );
        steps[4].setDuration((long) (0.1f * duration));
        steps[4].playTogether(
                ObjectAnimator.ofFloat(sourceView, "scaleX", 1.05f),
                ObjectAnimator.ofFloat(sourceView, "scaleY", 0.95f)
        );
        steps[5].setDuration((long) (0.25f * duration));
        // The last step brings both axes back to 1.0, so each cycle starts and ends at the view's
        // normal size.
        steps[5].playTogether(
                ObjectAnimator.ofFloat(sourceView, "scaleX", 1.0f),
                ObjectAnimator.ofFloat(sourceView, "scaleY", 1.0f)
        );
    }

    /**
     * Start animation
     */
    public void start() {
        try {
            // A paused set resumes from where it stopped instead of starting over at the first
            // step.
            if (mAnimation.isPaused()) {
                mAnimation.resume();
            } else {
                mAnimation.start();
            }
            mPaused = false;
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Reset animation
     */
    public void reset() {
        try {
            // Seeks the whole set back to its start without changing mPaused or the pause state.
            mAnimation.setCurrentPlayTime(0);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Pause animation
     */
    public void stop() {
        try {
            mAnimation.pause();
            // The flag is set only after pause() succeeds, and it also stops the looping listener
            // from restarting the set.
            mPaused = true;
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

}
