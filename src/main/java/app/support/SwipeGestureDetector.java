/*
 * Keeps the down point and the last seen point between calls to onTouchEvent, which the owning
 * view feeds its events in order. A down resets both points. Each move compares against the last
 * point only. Up or cancel compares against the down point and then clears it, so moves are
 * ignored until the next down.
 */
package app.support;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Turns a view's touch events into swipes. Each move is reported in the main direction it took
 * since the previous event; the end reports the main direction of the whole gesture.
 */
public class SwipeGestureDetector {
    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    private final SwipeListener listener;
    private Point start;
    private Point last;

    public SwipeGestureDetector(SwipeListener listener) {
        this.listener = listener;
    }

    private static Direction direction(Point from, Point to) {
        // The larger axis wins and a tie goes vertical: (10,10) to (13,8) gives dx 3, dy -2, so
        // RIGHT; no movement at all gives UP.
        int dx = to.x - from.x, dy = to.y - from.y;
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? Direction.RIGHT : Direction.LEFT;
        return dy > 0 ? Direction.DOWN : Direction.UP;
    }

    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start = point;
                last = point;
                listener.onTouchDown(this, point);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves before any down return false; a move to the same point reports nothing but
                // still claims the event.
                if (start == null || point.equals(last)) return start != null;
                Direction direction = direction(last, point);
                last = point;
                if (direction == Direction.UP) return listener.onSwipeUp(this, start, point);
                if (direction == Direction.DOWN) return listener.onSwipeDown(this, start, point);
                if (direction == Direction.LEFT) return listener.onSwipeLeft(this, start, point);
                return listener.onSwipeRight(this, start, point);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (start == null) return false;
                // E.g. down at (100,100) and up at (100,40) reports UP.
                listener.onSwipeEnd(this, point, direction(start, point));
                start = null;
                return true;
            default:
                return false;
        }
    }
}
