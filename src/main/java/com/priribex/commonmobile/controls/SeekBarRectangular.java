/*
 * Draws a seek bar as one vertical line per pixel column across the content width, with columns
 * left of the progress marker in playedColor and the rest in unplayedColor. Column heights live in
 * samples, which onSizeChanged allocates and fills with a flat level. In WAVE mode, read from
 * preferences, addSample and setSamples replace the heights with averaged amplitude data, and
 * resetSamples replaces them with random values. Touching moves the marker and reports start,
 * change and stop to the inherited listener; setProgressTime moves it from playback time when the
 * user is not dragging. JSON given before the first layout is kept and applied on the next size
 * change.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import widgets.AbstractSeekBar;

import com.priribex.commonmobile.CommonApplication;
import com.priribex.commonmobile.Logging;
import com.priribex.commonmobile.StyleableIds;

import app.support.AppUtils;
import app.support.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeekBarRectangular extends AbstractSeekBar
{
    public enum DisplayMode
    {
        BAR, WAVE
    }

    /**
     * Column height in BAR mode and the starting height of every column: 3 dp converted to pixels.
     */
    private static final short FLAT_LEVEL = (short)AppUtils.dpToPx(3);
    private long duration;
    private int baselineColor = Color.DKGRAY, unplayedColor = Color.WHITE, playedColor = Color.BLACK, top, left, width, height,  progressX;
    private String samplesJson = "";
    private short[] samples = null;
    /**
     * Maps a full-scale sample onto the content height as height / 32767; set in onSizeChanged.
     */
    private float scale = 1f;
    private boolean autoGenerate;
    /**
     * Pending per-column lists of scaled samples, keyed by column index. addSample averages and
     * removes a list once a later column receives data.
     */
    private Map buckets = new HashMap();
    private Paint paint = new Paint();
    private DisplayMode mode;

    public SeekBarRectangular(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        paint.setStyle(Paint.Style.FILL);

        mode = DisplayMode.valueOf((String)Preferences.get(context, CommonApplication.seekBarSampleType));

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.SeekBarRectangular);
        autoGenerate = typedArray.getBoolean(StyleableIds.SeekBarRectangular_autoGenerate, false);
        typedArray.recycle();
    }

    public void resetSamples()
    {
        if(samples == null) { return; }

        // Mode is read again, so a preference change takes effect on each reset.
        mode = DisplayMode.valueOf((String)Preferences.get(getContext(), CommonApplication.seekBarSampleType));

        if(mode == DisplayMode.WAVE)
        {
            Random rand = new Random(System.currentTimeMillis());

            for(int i=0; i<samples.length; i++)
            {
                // Fills random heights from 0 to height - 1.
                samples[i] = (short)rand.nextInt(height);
            }
        }
        else
        {
            Arrays.fill(samples, FLAT_LEVEL);
        }

        // Duration 100 with progress 50 puts the marker at the middle column; width 200 puts it at
        // left + 100. The progress call does nothing while the user is dragging.
        setDuration(100, false);
        setProgressTime(50, true);
    }

    public void setDuration(long durationInMillis, boolean invalidate)
    {
        this.duration = durationInMillis;
        if(invalidate)
        { invalidate(); }
    }

    public void setPlayedColor(int playedColor, boolean invalidate)
    {
        this.playedColor = playedColor;
        if(invalidate)
        { invalidate(); }
    }

    public void setUnplayedColor(int unplayedColor, boolean invalidate)
    {
        this.unplayedColor = unplayedColor;
        if(invalidate)
        { invalidate(); }
    }

    public void addSample(float time, short data, boolean invalidate)
    {
        if(mode != DisplayMode.WAVE)
        { return; }

        if(samples == null)
        { return; }

        // Samples are collected into per-pixel buckets; a bucket is averaged once the next one starts
        int index = Math.round(samples.length * time);
        // time is a fraction of the whole: with 200 columns, time 0.5 gives column 100. A time
        // that rounds to 200 or more skips bucketing but still finalises all earlier columns
        // below.
        if(index < samples.length)
        {
            ArrayList bucket = (ArrayList)buckets.get(index);

            if(bucket == null)
            {
                bucket = new ArrayList(10);
            }

            // Each sample is scaled as it arrives, so a value of 32767 becomes the full content
            // height.
            bucket.add((short)Math.round(data * scale));
            buckets.put(index, bucket);

            // The last column has no next one to finalise it, so it is averaged as it fills.
            if(index == samples.length - 1)
            {
                int sum = 0;

                for(int i=0; i<bucket.size(); i++)
                {
                    sum += (Short)bucket.get(i);
                }

                // Integer division truncates the average; 10, 11 and 11 give 10.
                samples[index] = (short)(sum/bucket.size());
            }
        }

        // Each call finalises the columns before this one by averaging their buckets and removing
        // them; with fewer samples than columns the previous one may lie several columns back.
        for(Object previous : buckets.keySet().toArray())
        {
            int column = (Integer)previous;
            // Only columns before the current index are averaged; the current column and later
            // ones stay pending.
            if(column >= index) { continue; }

            ArrayList bucket = (ArrayList)buckets.remove(column);

            int sum = 0;
            for(int i=0; i<bucket.size(); i++)
            {
                sum += (Short)bucket.get(i);
            }
            // A column's bucket stays pending until a sample lands in a later column.
            samples[column] = (short)(sum/bucket.size());
        }

        if(invalidate)
        { invalidate(); }
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        paint.setColor(baselineColor);
        // Draws the baseline through the vertical middle of the content area.
        canvas.drawLine(left, top + (height/2f), left + width, top + (height/2f), paint);

        paint.setColor(playedColor);

        for(int x = left; x < progressX; x++)
        {
            // Each line is centred vertically, with length equal to the column's sample. With
            // height 60 and a sample of 20 it runs from top + 20 to top + 40.
            canvas.drawLine(x, top + (height - samples[x - left])/2f, x, top + (height + samples[x - left])/2f, paint);
        }

        paint.setColor(unplayedColor);

        for(int x = progressX; x < left + width; x++)
        {
            canvas.drawLine(x, top + (height - samples[x - left])/2f, x, top + (height + samples[x - left])/2f, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Geometry, scale and the sample array are all rebuilt here, so the marker returns to left
        // and partly collected buckets are dropped.
        left = getPaddingStart();
        top = getPaddingTop();
        width = getWidth() - getPaddingStart() - getPaddingEnd();
        height = getHeight() - getPaddingTop() - getPaddingBottom();
        progressX = left;

        scale = height / (float)Short.MAX_VALUE;
        samples = new short[width];
        Arrays.fill(samples, FLAT_LEVEL);
        buckets.clear();

        // autoGenerate takes precedence over stored JSON.
        if(autoGenerate) { resetSamples(); }
        else if(samplesJson != null && samplesJson.length() > 0) { setSamples(samplesJson); }
    }

    @Override
    public long getProgress()
    {
        // A marker 50 px into a 200 px bar with duration 10000 ms reports 2500 ms.
        return (long)(((progressX - left) / (float)width) * duration);
    }

    @Override
    public long getMax()
    {
        return duration;
    }

    @Override
    public long getProgressMiddle()
    {
        return 0;
    }

    public void setProgressTime(long progressInMillis, boolean invalidate)
    {
        // Playback updates are ignored during a drag, so they do not pull the marker away from the
        // finger; isUserSeeking is inherited.
        if(isUserSeeking()) { return; }
        if(progressInMillis > duration) { return; }

        // At progress == duration this gives left + width, one column past where touch clamping
        // stops. With no duration yet 0/0 is NaN, which rounds to 0 and leaves the marker at left.
        progressX = left + (int)Math.round(width * (progressInMillis/(double) duration));

        if(listener != null)
        {
            // Sends the same three callbacks a touch gesture sends, but with every flag false.
            listener.onStartTracking(this, false);
            listener.onProgressChanged(this, false);
            listener.onStopTracking(this, false, false);
        }

        if(invalidate)
        {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        super.onTouchEvent(event);

        // Reads the pointer at index 0, so only the first finger moves the marker.
        int pointerIndex = event.findPointerIndex(event.getPointerId(0));
        int progressX = Math.round(event.getX(pointerIndex));

        if(progressX < left)
        {
            progressX = left;
        }
        else if(progressX >= left + width)
        {
            // Clamping keeps the marker inside the columns, at most left + width - 1.
            progressX = left + width - 1;
        }

        this.progressX = progressX;

        invalidate();

        if(listener != null)
        {
            // Compares getAction() exactly, so events other than these four only move the marker
            // and redraw.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                listener.onStartTracking(this, true);
            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                listener.onProgressChanged(this, true);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // The first flag is true only for a cancelled gesture.
                listener.onStopTracking(this, event.getAction() == MotionEvent.ACTION_CANCEL, true);
            }
        }

        return true;
    }

    public SeekBarRectangular getVisuals()
    {
        return this;
    }

    public void setSamples(String json)
    {
        if(mode != DisplayMode.WAVE)
        { return; }

        try
        {
            // Stored before the size check so onSizeChanged can replay it once samples exists. In
            // non-WAVE mode the method returns before storing anything.
            samplesJson = json;

            if(samples == null)
            { return; }

            if(json == null || json.length() == 0)
            { return; }

            JSONObject jsonObject = new JSONObject(json);
            // Expects key "0" to hold the total sample count, used as the time divisor, and key
            // "1" to hold the sample array; element i lands at time i / count.
            int sampleCount = jsonObject.getInt("0");
            JSONArray jsonArray = jsonObject.getJSONArray("1");

            for(int i = 0; i < jsonArray.length(); i++)
            {
                addSample((float)i/sampleCount, (short)jsonArray.getInt(i), false);
            }

            invalidate();
        }
        catch(Exception e)
        {
            // A malformed document or missing key is logged, and any samples added before the
            // failure stay in place.
            Logging.log.error(e);
        }
    }
}
