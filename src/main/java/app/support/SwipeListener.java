package app.support;

import android.graphics.Point;

/**
 * What a SwipeGestureDetector reports. Each onSwipe call gets the point where the touch went down
 * and the current point.
 */
public interface SwipeListener {
    void onTouchDown(SwipeGestureDetector gesture, Point touchPoint);

    void onSwipeEnd(SwipeGestureDetector gesture, Point touchPoint, SwipeGestureDetector.Direction direction);

    boolean onSwipeDown(SwipeGestureDetector gesture, Point start, Point end);

    boolean onSwipeLeft(SwipeGestureDetector gesture, Point start, Point end);

    boolean onSwipeUp(SwipeGestureDetector gesture, Point start, Point end);

    boolean onSwipeRight(SwipeGestureDetector gesture, Point start, Point end);
}
