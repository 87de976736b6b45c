/*
 * Turns scroll gestures into at most one swipe or edge-pan callback per touch. onDown resets state
 * and notes whether the touch began within PAN_EDGE_THRESHOLD pixels of any screen side. The first
 * onScroll locks the direction to the dominant axis, and later calls add distance until it passes
 * SWIPE_DISTANCE_THRESHOLD; then one handler method fires and capture stops. Moving against the
 * locked direction, or more along the other axis, also ends capture, with no callback. Both
 * methods return false, so the gesture is never consumed here.
 */
package com.telraria.bailataan.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telraria.bailataan.configuration.Enumerations;
import com.telraria.bailataan.interfaces.SwipePanEdgeGestureHandler;

public final class SwipePanEdgeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Pixel distance from each screen side; with a width of 1080, touches at x 50 and x 1000 both
     * count as edge touches, since 1000 > 980.
     */
    private static final int PAN_EDGE_THRESHOLD = 100;

    private static final int SWIPE_DISTANCE_THRESHOLD = 100;

    private final SwipePanEdgeGestureHandler mHandler;

    private boolean mCapturing;

    private Enumerations.Direction mDirection;

    private int mDistance;

    private boolean mEdge;

    private final int mWidth;

    private final int mHeight;

    public SwipePanEdgeGestureListener(int width, int height, SwipePanEdgeGestureHandler handler) {
        mHandler = handler;

        mCapturing = false;

        mDirection = Enumerations.Direction.NONE;

        mDistance = 0;

        mEdge = false;

        mWidth = width;

        mHeight = height;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        mCapturing = true;

        mDirection = Enumerations.Direction.NONE;

        mDistance = 0;

        // Any of the four sides counts, so a vertical pan that starts at the left edge still
        // reports onPanEdgeTop or onPanEdgeBottom.
        mEdge = (event.getX() < PAN_EDGE_THRESHOLD || (event.getX() > (mWidth - PAN_EDGE_THRESHOLD)) || (event.getY() < PAN_EDGE_THRESHOLD) || (event.getY() > (mHeight - PAN_EDGE_THRESHOLD)));

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (!mCapturing) {
            return false;
        }

        try {
            // Deltas are measured from the gesture's down event, not the previous scroll event, so
            // each check sees the total displacement so far.
            float deltaX = event2.getX() - event1.getX();
            float deltaY = event2.getY() - event1.getY();

            float absDistanceX = Math.abs(deltaX);
            float absDistanceY = Math.abs(deltaY);

            if (mDirection == Enumerations.Direction.NONE) {
                if (absDistanceX > absDistanceY) {
                    mDirection = deltaX < 0 ? Enumerations.Direction.LEFT : Enumerations.Direction.RIGHT;
                } else {
                    mDirection = deltaY < 0 ? Enumerations.Direction.UP : Enumerations.Direction.DOWN;
                }
            }

            // In each direction the pan callback names the side opposite the movement, for example
            // an upward pan reports the bottom edge.
            switch (mDirection) {
                case UP:
                    if (absDistanceX > absDistanceY || deltaY > 0) {
                        mCapturing = false;
                    } else if (mDistance > SWIPE_DISTANCE_THRESHOLD) {
                        if (mEdge) {
                            mHandler.onPanEdgeBottom();
                        } else {
                            mHandler.onSwipeUp();
                        }

                        mCapturing = false;
                    } else {
                        // The whole displacement is added on each call, not the step. For example,
                        // calls with totals 40 and 80 leave mDistance at 120, so the next call
                        // fires, wherever the finger is then.
                        mDistance += (int) absDistanceY;
                    }

                    break;

                case DOWN:
                    if (absDistanceX > absDistanceY || deltaY < 0) {
                        mCapturing = false;
                    } else if (mDistance > SWIPE_DISTANCE_THRESHOLD) {
                        if (mEdge) {
                            mHandler.onPanEdgeTop();
                        } else {
                            mHandler.onSwipeDown();
                        }

                        mCapturing = false;
                    } else {
                        mDistance += (int) absDistanceY;
                    }

                    break;

                case LEFT:
                    if (absDistanceY > absDistanceX || deltaX > 0) {
                        mCapturing = false;
                    } else if (mDistance > SWIPE_DISTANCE_THRESHOLD) {
                        if (mEdge) {
                            mHandler.onPanEdgeRight();
                        } else {
                            mHandler.onSwipeLeft();
                        }

                        mCapturing = false;
                    } else {
                        mDistance += (int) absDistanceX;
                    }

                    break;

                case RIGHT:
                    if (absDistanceY > absDistanceX || deltaX < 0) {
                        mCapturing = false;
                    } else if (mDistance > SWIPE_DISTANCE_THRESHOLD) {
                        if (mEdge) {
                            mHandler.onPanEdgeLeft();
                        } else {
                            mHandler.onSwipeRight();
                        }

                        mCapturing = false;

                    } else {
                        mDistance += (int) absDistanceX;
                    }

                    break;

                case NONE:
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception here is only recorded with Crashlytics, and the capture state stays as
            // it was.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }
}
