package app.support;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Turns a view's touch events into swipes. Each move is reported by the direction it took since
 * the previous event, on each axis it moved along; the end reports the main direction of the
 * whole gesture.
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

    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start = point;
                last = point;
                listener.onTouchDown(this, point);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (start == null) return false;
                boolean handled = false;
                if (point.y > last.y) handled = listener.onSwipeDown(this, start, point);
                else if (point.y < last.y) handled = listener.onSwipeUp(this, start, point);
                if (point.x > last.x) handled |= listener.onSwipeRight(this, start, point);
                else if (point.x < last.x) handled |= listener.onSwipeLeft(this, start, point);
                last = point;
                return handled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (start == null) return false;
                int dx = point.x - start.x, dy = point.y - start.y;
                Direction direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Direction.RIGHT : Direction.LEFT)
                        : (dy > 0 ? Direction.DOWN : Direction.UP);
                listener.onSwipeEnd(this, point, direction);
                start = null;
                return true;
            default:
                return false;
        }
    }
}
