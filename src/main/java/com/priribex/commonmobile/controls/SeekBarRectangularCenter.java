/*
 * Center-anchored horizontal seek bar whose progress runs from -100 at the left edge, through 0 at
 * the middle, to 100 at the right. Touches and setProgress both set a thumb pixel position.
 * clampAndDraw keeps that position on the track and paints a filled band from the center to the
 * thumb into an offscreen bitmap. onDraw then copies the bitmap inside the padding and draws the
 * thumb on top. Nothing is drawn until onSizeChanged creates the bitmap, and onSizeChanged
 * re-applies the stored progress to each new width.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import widgets.AbstractSeekBar;

import app.support.AppUtils;
import app.support.BitmapCanvas;

public class SeekBarRectangularCenter extends AbstractSeekBar {

	private BitmapCanvas bitmapCanvas = null;
	private Paint bitmapPaint = null;
	private Paint progressPaint = null;
	private Paint thumbPaint = null;
	
	/**
	 * Pixel values inside the padded content area; thumbX is measured from its left edge and
	 * centerX is half the track width.
	 */
	private int trackWidth = 0, trackHeight = 0, centerX = 0, thumbX = 0;
	
	/**
	 * Last progress that was set or touched, kept so the thumb can be placed again once the bitmap
	 * exists or the size changes.
	 */
	private long progressValue = 0;
	private int backgroundColor = Color.WHITE;
	private int fillColor = Color.RED;
	
	int paddingLeft, paddingTop, paddingRight, paddingBottom;
	
	public SeekBarRectangularCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		bitmapPaint = new Paint();
		progressPaint = new Paint();
		progressPaint.setColor(fillColor);
		
		thumbPaint = new Paint();
		thumbPaint.setColor(fillColor);
	}
	
	/**
	 * Snapping applies only strictly inside the band: with 2dp at 4px and centerX 100, thumbX 103
	 * becomes 100 but 104 stays. showBitmap only decides whether a redraw is requested.
	 */
	private void clampAndDraw(boolean showBitmap) {
		// Clamp to the track and snap to the center when within 2dp of it.
		if (thumbX > trackWidth)
		{
			thumbX = trackWidth;
		}
		else if (thumbX < 0)
		{
			thumbX = 0;
		}
		else if (thumbX > centerX && thumbX < (centerX + AppUtils.dpToPx(2)))
		{
			thumbX = centerX;
		}
		else if (thumbX < centerX && thumbX > (centerX - AppUtils.dpToPx(2)))
		{
			thumbX = centerX;
		}

		// The whole bitmap is cleared first so the previous band does not remain when the thumb
		// moves back toward the center.
		bitmapCanvas.drawColor(backgroundColor);
		bitmapCanvas.drawRect(centerX, 0, thumbX, trackHeight, progressPaint);
		
		if (showBitmap) invalidate();
	}
	
	@Override
    public long getMax() {
	    return 100;
    }

    /**
     * Before the first sizing only the value is stored. Otherwise progress maps to pixels: on a
     * 200px track, progress 50 gives 100 + round(100 × 50 / 100) = 150, and -100 gives 0. The flag
     * controls the redraw, not the listener calls.
     */
    public void setProgress(long progress, boolean notifyCallback) {
		progressValue = progress;

		if (bitmapCanvas != null)
		{
			thumbX = centerX + Math.round((trackWidth / 2) * progress / 100f);
			clampAndDraw(notifyCallback);
		}
		
	    // A set listener always receives start, change and stop, with false where touch handling
	    // passes true.
	    if (listener != null)
	    {
	    	listener.onStartTracking(this, false);	    
	    	listener.onProgressChanged(this, false);	    
	    	listener.onStopTracking(this, false, false);
	    }
    }

	@Override
    public long getProgress() {
	    // Inverse of setProgress: thumbX 150 on a 200px track gives (50 / 200) × 2 × 100 = 50.
	    return Math.round(((thumbX - centerX) / (float)trackWidth) * 2 * 100);
    }

	@Override
    public long getProgressMiddle() {
	    return 0;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmapCanvas == null) return;

		// The bitmap covers only the content area, so it is offset by the padding.
		canvas.drawBitmap(bitmapCanvas.getBitmap(), paddingLeft, paddingTop, bitmapPaint);
		
		int centerY = getHeight() / 2;

		// Translucent halo with a radius of three times the track height, under a solid dot of 1.2
		// times.
		thumbPaint.setAlpha(150);
		canvas.drawCircle(thumbX + paddingLeft, centerY, trackHeight * 3, thumbPaint);

		thumbPaint.setAlpha(255);
		canvas.drawCircle(thumbX + paddingLeft, centerY, Math.round(trackHeight * 1.2f), thumbPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        int width = w - paddingLeft - paddingRight;
        int height = h - paddingTop - paddingBottom;

        if (width <= 0 || height <= 0) return;

		// A zero or negative content area returns above and leaves the previous bitmap, or none,
		// in place.
		bitmapCanvas = new BitmapCanvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		bitmapCanvas.drawColor(backgroundColor);
		
		trackWidth = bitmapCanvas.getWidth();
		trackHeight = bitmapCanvas.getHeight();
		
		centerX = trackWidth / 2;
		
		// Recomputes thumbX for the new width, which also notifies a set listener.
		setProgress(progressValue, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		int action = event.getActionMasked();
		
		// Position of the first pointer, shifted into content coordinates.
		thumbX = Math.round(event.getX(event.findPointerIndex(event.getPointerId(0)))) - paddingLeft;

		clampAndDraw(true);
		// Kept so a later resize places the thumb where the user left it.
		progressValue = getProgress();
		
	    if (listener != null)
	    {
			// DOWN gets both start and change; UP and CANCEL get only stop, with the cancel flag
			// set for CANCEL.
			if(action == MotionEvent.ACTION_DOWN) listener.onStartTracking(this, true);
	    	if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) listener.onProgressChanged(this, true);
	    	else listener.onStopTracking(this, action == MotionEvent.ACTION_CANCEL, true);
	    }
	    
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

}
