package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar view: subclasses draw it, report its values and tell the listener about touches. It
 * is tracking from a touch down until the touch ends.
 */
public abstract class AbstractSeekBar extends View {
    protected SeekBarListener listener;
    private boolean tracking;

    public AbstractSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public abstract long getProgress();

    public abstract long getMax();

    public abstract long getProgressMiddle();

    public void setListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public boolean isUserSeeking() {
        return tracking;
    }

    public AbstractSeekBar getProgressInfo() {
        return this;
    }

    /**
     * Progress as a fraction of the maximum.
     */
    public float getProgressPercentage() {
        return (float) getProgress() / getMax();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        tracking = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        return true;
    }
}
