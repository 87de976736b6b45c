/*
 * Callbacks from SwipePanEdgeGestureListener; the pan variants fire instead of the swipes when the
 * touch began near any screen edge.
 */
package com.telraria.bailataan.interfaces;

public interface SwipePanEdgeGestureHandler {
    void onSwipeRight();

    void onSwipeLeft();

    void onSwipeUp();

    void onSwipeDown();

    void onPanEdgeRight();

    void onPanEdgeLeft();

    void onPanEdgeTop();

    void onPanEdgeBottom();
}
