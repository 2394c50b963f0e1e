/*
 * Draws two arcs over one square: the full track in dark grey and a green arc whose sweep grows
 * with value, both sized in onSizeChanged from the view's smaller side. value is the only state
 * that drawing reads. setValue, its animator and touches all write it and then invalidate. A touch
 * cancels any running animation, maps the finger's angle onto the arc and forwards tracking events
 * to the SeekBarListener held by AbstractSeekBar.
 */
package widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A dial for a boost level: an arc of 270 degrees, open at the bottom and filled clockwise up to
 * the value (0..1). Touching or dragging around the centre sets the value; setValue can animate to
 * a new value.
 */
public class BoostSeekBar extends AbstractSeekBar {
    /**
     * Canvas angles run clockwise from three o'clock, so 135 plus 270 ends at 45, leaving a
     * 90-degree gap centred on the bottom.
     */
    private static final float START_ANGLE = 135, SWEEP = 270;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float value;
    private int animationDuration, animationDelay;
    private ValueAnimator animator;

    public BoostSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.DKGRAY);
        // Copies the stroke style and round cap so the two paints differ only in colour; the
        // stroke width is set for both in onSizeChanged.
        valuePaint.set(trackPaint);
        valuePaint.setColor(Color.GREEN);
    }

    /**
     * Read only when the next animated setValue builds its animator.
     */
    public void setAnimationDuration(int millis, boolean invalidate) {
        animationDuration = millis;
        if (invalidate) invalidate();
    }

    public void setAnimationDelay(int millis, boolean invalidate) {
        animationDelay = millis;
        if (invalidate) invalidate();
    }

    /**
     * animate moves from the current value over the animation duration, after the delay.
     */
    public void setValue(float value, boolean animate) {
        // Cancelling first stops an earlier animation from overwriting the new value afterwards.
        if (animator != null) animator.cancel();
        if (!animate) {
            this.value = value;
            invalidate();
            return;
        }
        // Starts from the value shown now, so an interrupted animation carries on from where it
        // stopped.
        animator = ValueAnimator.ofFloat(this.value, value);
        animator.setDuration(animationDuration);
        animator.setStartDelay(animationDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                BoostSeekBar.this.value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public long getMax() {
        return 100;
    }

    @Override
    public long getProgress() {
        // For example, value 0.426 gives round(42.6) = 43.
        return Math.round(value * getMax());
    }

    @Override
    public long getProgressMiddle() {
        // Zero, since progress is counted from the start of the arc.
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 200 by 300 view, stroke is 20 and radius 80, so the outer edge of the stroke sits
        // 90 from the centre, inside the 100 half-width.
        float stroke = Math.min(w, h) / 10f;
        float radius = Math.min(w, h) / 2f - stroke;
        trackPaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        arc.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arc, START_ANGLE, SWEEP, false, trackPaint);
        // For example, value 0.5 sweeps 135 degrees and ends straight up.
        canvas.drawArc(arc, START_ANGLE, SWEEP * value, false, valuePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lets the base class update isUserSeeking before the value moves.
        super.onTouchEvent(event);
        if (animator != null) animator.cancel();

        // Degrees clockwise from the arc's start; a touch in the gap at the bottom takes the
        // nearer end.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // atan2 gives -180..180, and adding 720 keeps the dividend positive; a touch straight up
        // gives -90, so (-90 - 135 + 720) % 360 = 135 and value 0.5.
        float along = (float) ((angle - START_ANGLE + 720) % 360);
        // In the gap, along runs 270..360 and the nearer end wins: 300 is 30 past the end, less
        // than 45, so value is 1, while 330 gives 0.
        value = along <= SWEEP ? along / SWEEP : (along - SWEEP < (360 - SWEEP) / 2 ? 1 : 0);
        invalidate();

        int action = event.getActionMasked();
        if (listener != null) {
            if (action == MotionEvent.ACTION_DOWN) listener.onStartTracking(this, true);
            // The else pairs only with this check, so ACTION_DOWN fires both onStartTracking and
            // onProgressChanged, while up or cancel fires only onStopTracking, with cancelled true
            // for cancel.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) listener.onStopTracking(this, action == MotionEvent.ACTION_CANCEL, true);
            else listener.onProgressChanged(this, true);
        }
        return true;
    }
}
