/*
 * Shows a scrolling bar display of audio amplitude. A Handler loop repeatedly asks the
 * SampleProvider for a short[] set, appends it to the samples list and invalidates the view.
 * onDraw lays out bars from the right edge leftwards, newest set first, and trims sets from the
 * front of the list once the bars reach the left edge. onSizeChanged sets waveHeight, which gives
 * the bars their height. setListener must be called before start(), because each tick calls the
 * provider.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.priribex.commonmobile.StyleableIds;

import app.support.AppUtils;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AmplitudeViewer extends View
{
	private Handler handler;
	private Paint centerLinePaint;
	private Paint otherLinePaint;
	private Paint wavePaint;
	private float centerX, centerY;
	private int waveHeight;
	private long fps = 5;

	private int colorCenterLines;
	private int colorOtherLines;
	private int colorWaveLines;
	private float widthWaveLines;
	
	private int strokeWidth = AppUtils.dpToPx(1);
	private int lineSpacing = AppUtils.dpToPx(3);
	
	private SampleProvider listener;
	
	/**
	 * Raw list of short[] sets with the oldest at index 0. The handler tick appends to it and
	 * onDraw trims it from the front.
	 */
	private ArrayList samples = new ArrayList();

	public interface SampleProvider {
		short[] provideSamples(AmplitudeViewer viewer);
	}

	public AmplitudeViewer(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);

		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.AmplitudeViewer);

		// Polls the listener for new samples at the configured frame rate
		this.handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage (Message msg)
			{
				samples.add(listener.provideSamples(AmplitudeViewer.this));
				invalidate();
				// The tick reschedules itself, so polling continues until stop() removes the
				// pending message. The delay uses long division, so fps 5 gives 200 ms and fps 3
				// gives 333 ms.
				handler.sendEmptyMessageDelayed(0, 1000 / fps);
				return false;
			}
		});


		setColorCenterLines(typedArray.getColor(StyleableIds.AmplitudeViewer_colorCenterLines, Color.parseColor("#6B6B6B")));
		setColorOtherLines(typedArray.getColor(StyleableIds.AmplitudeViewer_colorOtherLines, Color.parseColor("#333333")));
		setColorWaveLines(typedArray.getColor(StyleableIds.AmplitudeViewer_colorWaveLines, Color.parseColor("#FFFFFF")));
		setWidthWaveLines(typedArray.getDimension(StyleableIds.AmplitudeViewer_widthWaveLines, AppUtils.dpToPx(5)));

		typedArray.recycle();
	}
	
	public void start()
	{
		// Clearing first keeps repeated start() calls from running two polling chains at once.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}
	
	public void stop()
	{
		handler.removeMessages(0);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawLine(0, centerY, getWidth(), centerY, centerLinePaint);

		float x = getWidth();

		int i = samples.size() - 1;
		for(; i >= 0; i--)
		{
			short[] sample = ((short[])samples.get(i));
			// Walks each set backwards in strides of 10000 entries. A set with fewer entries than
			// that contributes a single bar, taken from its last element.
			for(int j = sample.length - 1; j >= 0; j -= 10000)
			{
				// Bar length follows |sample| / 32767. For example, 16384 with waveHeight 100
				// gives a bar of about 50 px, running from y 25 to 75 below the top padding.
				float height = ((float)Math.abs(sample[j]) / Short.MAX_VALUE) * waveHeight;
				float sy = getPaddingTop() + (waveHeight - height) / 2;
				float ey = sy + height;
				canvas.drawLine(x, sy, x, ey,  wavePaint);
				// Each bar sits one pixel further left than the stroke width; a 10 px stroke puts
				// bars 11 px apart.
				x -= widthWaveLines + 1;
				if(x < 0)
				{
					break;
				}
			}
			// If the inner loop stopped at the left edge, i stays at that set, and the trim below
			// removes entries 0 through i. If every set fit, i ends at -1 and nothing is removed.
			if(x < 0)
			{
				break;
			}
		}

		// Drop the oldest sample sets that no longer fit on screen
		for(; i >= 0; i--)
		{
			samples.remove(0);
		}
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w/2f;
		centerY = h/2f;
		// The full bar height is the content height, so a sample of 32767 spans from the top
		// padding to the bottom padding.
		waveHeight = getHeight() - getPaddingTop() - getPaddingBottom();
	}
	
	public void setColorCenterLines(int argb)
	{
		this.colorCenterLines = argb;
		if(centerLinePaint == null)
		{
			centerLinePaint = new Paint();
			centerLinePaint.setAntiAlias(true);
			centerLinePaint.setStrokeWidth(strokeWidth);
		}
		
		centerLinePaint.setColor(this.colorCenterLines);
	}
	
	public void setColorOtherLines(int argb)
	{
		this.colorOtherLines = argb;
		if(otherLinePaint == null)
		{
			otherLinePaint = new Paint();
			otherLinePaint.setAntiAlias(true);
			otherLinePaint.setStrokeWidth(strokeWidth);
		}
		
		otherLinePaint.setColor(this.colorOtherLines);
	}
	
	public void setColorWaveLines(int argb)
	{
		this.colorWaveLines = argb;
		if(wavePaint == null)
		{
			wavePaint = new Paint();
			wavePaint.setAntiAlias(true);
		}
		
		wavePaint.setColor(this.colorWaveLines);
	}
	
	public void setWidthWaveLines(float width)
	{
		this.widthWaveLines = width;
		// Either wave setter may run first in the constructor, so both create wavePaint if it is
		// still missing.
		if(wavePaint == null)
		{
			wavePaint = new Paint();
			wavePaint.setAntiAlias(true);
		}
		
		wavePaint.setStrokeWidth(this.widthWaveLines);
	}

	public void setFPS(long fps)
	{
		this.fps = fps;
	}

	public void setListener(SampleProvider listener)
	{
		this.listener = listener;
	}
}
