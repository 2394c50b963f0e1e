/*
 * Draws a vertical equaliser-style slider of discrete steps from -maxStep to maxStep, stacked as
 * horizontal bands around the view's vertical centre with step 0 in the middle and positive steps
 * above. buildBands turns maxStep, bandHeight and lineThickness into one Rect per step, and it
 * reruns on first layout, on size changes and from setMaxStep. onDraw draws the grid, highlights
 * band 0, fills the bands between 0 and the current value, then prints the value and label.
 * Touches map the finger's y to the nearest step, clamp it through setValue and report it to the
 * ValueChangeListener.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.priribex.commonmobile.StyleableIds;

import app.support.AppUtils;
import app.support.Dimensions;

import java.util.ArrayList;
import java.util.Locale;

public class EqView extends View
{
    /**
     * Used only inside onDraw, as the walk position between band 0 and the value.
     */
    private Integer currentStep = null;
    private ValueChangeListener listener = null;

    public interface ValueChangeListener
    {
        void onValueChanged(EqView view, boolean finished);
    }

    private class Band
    {
        int index;
        Rect rect;
        boolean active;

        public Band(int index, Rect rect, boolean active)
        {
            this.index = index;
            this.rect = rect;
            this.active = active;
        }
    }
    
    private int lineThickness, maxStep, bandHeight, value;
    private int[] screenLocation = new int[2];
    /**
     * Caller-assigned tag returned by getFilterIndex; drawing and touch handling never read it.
     */
    private int filterIndex = -1;
    private String label = "...";

    /**
     * Holds the Bands built by buildBands, 2 * maxStep + 1 entries, looked up by step index
     * through findBand.
     */
    private ArrayList bands = new ArrayList(100);
    
    private Paint positivePaint = new Paint();
    private Paint highlightPaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint clearPaint = new Paint();
    private Paint textPaint;

    public EqView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // CLEAR mode erases pixels instead of painting them.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#73c9ff"));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(AppUtils.spToPx(11));
        
        addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange (View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Runs only on the first layout. Later resizes rebuild the bands in onSizeChanged,
                // and each touch reads the screen position again.
                removeOnLayoutChangeListener(this);
                view.getLocationOnScreen(screenLocation);
                buildBands();
                invalidate();
            }
        });

        TypedArray styles = context.obtainStyledAttributes(attributeSet, StyleableIds.EqView);

        // Band height and line thickness are set before setMaxStep because setMaxStep builds the
        // bands at once. At construction getHeight() is still 0, so these first bands centre on y
        // 0 and are replaced when layout gives the view a size.
        setBandHeight((int)styles.getDimension(StyleableIds.EqView_bandHeight, 20), false);
        setLineThickness((int)styles.getDimension(StyleableIds.EqView_lineThickness, 1), false);
        setMaxStep(styles.getInt(StyleableIds.EqView_maxStep, 20), false);
        setHighlightColor(styles.getColor(StyleableIds.EqView_highlightColor, Color.argb(150, 255, 255, 255)), false);
        setPositiveColor(styles.getColor(StyleableIds.EqView_positiveColor, Color.argb(70, 255, 255, 255)), false);
        setGridColor(styles.getColor(StyleableIds.EqView_gridColor, Color.argb(70, 0, 0, 0)), false);
        // The value is set last so it is clamped against the maxStep read just above.
        setValue(styles.getInt(StyleableIds.EqView_value, 0), true);
        if(styles.hasValue(StyleableIds.EqView_label))
        {
            label = styles.getString(StyleableIds.EqView_label);
        }

        styles.recycle();
    }

    private void buildBands()
    {
        bands.clear();
        // With height 400, bandHeight 20 and lineThickness 1, band 0 is centred at y 200, band 1
        // at 179, band 2 at 158 and band -1 at 221.
        int startY = getHeight() / 2;
        for(int i = 0; i <= maxStep; i++)
        {
            Rect rect = bandRect(startY - (i * (bandHeight + lineThickness)));
            Band band = new Band(i, rect, false);
            bands.add(band);
        }

        // Negative indices land below the centre, because subtracting a negative offset increases
        // y.
        for(int i = -1; i >= -maxStep; i--)
        {
            int y = startY - (i * (bandHeight + lineThickness));
            Rect rect = bandRect(y);
            Band band = new Band(i, rect, false);
            bands.add(band);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        buildBands();
    }

    private void drawGrid(Canvas canvas)
    {
        if(canvas == null) { return; }

        // Draws a vertical stripe lineThickness pixels wide on the left edge, matching the x
        // offset that bandRect leaves free.
        for(int i=0; i<lineThickness; i++)
        {
            canvas.drawLine(i, 0, i, getHeight(), gridPaint);
        }

        int startY = getHeight() / 2;

        Rect rect = bandRect(startY);
        // With height 400 and bandHeight 20 the centre band covers 190 to 210. The first line
        // above it is at 189, and lines repeat every 21 px upward, each drawn lineThickness px
        // thick towards the top.
        startY -= (rect.height()/2) + 1;

        while(startY > 0)
        {
            for(int i = 0; i < lineThickness; i++)
            {
                float y = startY - i;
                canvas.drawLine(0, y, getWidth(), y, gridPaint);
            }
            startY -=  bandHeight + lineThickness;
        }

        startY = getHeight() / 2;
        // Lines below the centre start at the centre band's bottom edge and grow downward.
        startY += rect.height()/2;

        while(startY < getHeight())
        {
            for(int i = 0; i < lineThickness; i++)
            {
                float y = startY + i;
                canvas.drawLine(0, y, getWidth(), y, gridPaint);
            }
            startY +=  lineThickness + bandHeight;
        }
    }

    private Band findBand(int index)
    {
        for(int i=0; i<bands.size(); i++)
        {
            if(((Band)bands.get(i)).index == index)
            {
                return (Band)bands.get(i);
            }
        }

        // Returns null when the index lies outside the bands built for the current maxStep.
        return null;
    }

    private Rect bandRect(int y)
    {
        // Integer halving makes an odd bandHeight one pixel shorter; 21 gives a 20 px tall
        // rectangle.
        return new Rect(lineThickness, y - bandHeight / 2, getWidth(), y + bandHeight / 2);
    }

    private Integer valueAt(int y)
    {
        int centerY = getHeight() / 2;
        // Rounds to the nearest band centre. With centerY 200 and a step of 21, y 180 maps to 1
        // and y 205 maps to 0.
        float value = (float)(centerY - y)/(bandHeight + lineThickness);

        // The result is not clamped, so positions far from the centre give steps beyond maxStep;
        // setValue clamps them later.
        return Math.round(value);
    }

    public void setBandHeight(int bandHeight, boolean invalidate)
    {
        // Only stores the value. Existing band rectangles keep their old height until buildBands
        // runs again from setMaxStep or a size change.
        this.bandHeight = bandHeight;
        if(invalidate)
        { invalidate(); }
    }

    public void setLineThickness(int lineThickness, boolean invalidate)
    {
        this.lineThickness = lineThickness;
        if(invalidate)
        { invalidate(); }
    }

    public void setHighlightColor(int highlightColor, boolean invalidate)
    {
        this.highlightPaint.setColor(highlightColor);
        if(invalidate)
        {invalidate(); }
    }

    public void setValue(int value, boolean invalidate)
    {
        // Clamps into -maxStep..maxStep; 25 with maxStep 20 becomes 20.
        if(value > maxStep) {value = maxStep;}
        else if(value < -maxStep) {value = -maxStep;}
        this.value = value;
        if(invalidate)
        { invalidate(); }
    }

    public void setGridColor(int gridColor, boolean invalidate)
    {
        this.gridPaint.setColor(gridColor);
        if(invalidate)
        { invalidate(); }
    }

    public void setMaxStep(int maxStep, boolean invalidate)
    {
        this.maxStep = maxStep;
        // Rebuilds at once, so bandHeight and lineThickness should already hold their new values.
        buildBands();
        if(invalidate)
        { invalidate(); }
    }

    public void setPositiveColor(int positiveColor, boolean invalidate)
    {
        this.positivePaint.setColor(positiveColor);
        if(invalidate)
        { invalidate(); }
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        if(canvas == null) { return; }

        drawGrid(canvas);
        currentStep = null;

        Band centerBand = findBand(0);
        // Band 0 is always highlighted, whatever the value.
        canvas.drawRect(centerBand.rect, highlightPaint);
        currentStep = 0;

        int direction = value > currentStep ? 1 : -1;

        // Walk from the center band towards the current value, filling or clearing bands on the way
        while(currentStep != value)
        {
            // For a positive value the walk paints bands 1 through value with positivePaint; value
            // 3 fills bands 1, 2 and 3. For a negative value it paints -1 down to value, and for 0
            // the loop does not run.
            int step = 0;
            Paint paint = positivePaint;

            if(direction > 0)
            {
                if(currentStep >= 0) { step = currentStep + 1; }
                else { paint = clearPaint; step = currentStep; }
            }
            else
            {
                if(currentStep > 0) { paint = clearPaint; step = currentStep; }
                else { step = currentStep - 1; }
            }

            if(step == 0)
            {
                currentStep = step + direction;
                continue;
            }

            Band band = findBand(step);
            // Stops the walk when the value has no band, for example when the bands were built for
            // a different maxStep.
            if(band == null) { break; }

            canvas.drawRect(band.rect, paint);

            if(paint.equals(clearPaint))
            {
                step += direction;
            }
            
            currentStep = step;
        }
        
        String valueString = String.format(Locale.US, "%d", value);
        Dimensions valueDimensions = AppUtils.measureText(valueString, 0, valueString.length(), textPaint);
        int xPosition = (getWidth() - valueDimensions.width) / 2;
        // The value is centred horizontally, with its baseline 10 dp plus the text height below
        // the top. The label is centred with its baseline 10 dp above the bottom edge.
        canvas.drawText(valueString, xPosition, AppUtils.dpToPx(10) + valueDimensions.height, textPaint);

        Dimensions labelDimensions = AppUtils.measureText(label, 0, label.length(), textPaint);
        xPosition = (getWidth() - labelDimensions.width) / 2;
        canvas.drawText(label, xPosition, getHeight() - AppUtils.dpToPx(10), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Converts raw screen Y into view Y using the view's current screen position.
        getLocationOnScreen(screenLocation);
        int touchY = Math.round(event.getRawY()) - screenLocation[1];
        int newValue = valueAt(touchY);

        // The comparison uses the unclamped step. Dragging past the last band therefore calls
        // setValue and the listener on every event, even though the value stays at maxStep.
        if(value == newValue)
        {
            // An unchanged value still reports the end of a gesture, so the listener learns it is
            // finished.
            if(event.getActionMasked() == MotionEvent.ACTION_UP && listener != null)
            {
                listener.onValueChanged(this, true);
            }
            return true;
        }
        else if(newValue == 0)
        {
            ((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }

        // At this point the value has changed, and a move onto step 0 has already vibrated for 50
        // ms, which needs the VIBRATE permission. setValue clamps and redraws, and finished is
        // true only for ACTION_UP.
        setValue(newValue, true);
        if(listener != null)
        {
            listener.onValueChanged(this, event.getActionMasked() == MotionEvent.ACTION_UP);
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    public int getCurrentValue()
    {
        return this.value;
    }

    public int getFilterIndex()
    {
        return filterIndex;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public EqView withFilterIndex(int filterIndex)
    {
        this.filterIndex = filterIndex;
        return this;
    }

    public void setListener(ValueChangeListener listener)
    {
        this.listener = listener;
    }
}
