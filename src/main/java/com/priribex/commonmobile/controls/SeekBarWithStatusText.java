/*
 * Compound control that inflates a layout holding a seek bar with title, value, minimum and
 * maximum labels, and exposes those views as public fields that callers set directly.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priribex.commonmobile.LayoutIds;
import com.priribex.commonmobile.ViewIds;

public class SeekBarWithStatusText extends FrameLayout {
	public SeekBar seekBar;
	public TextView titleText;
	public TextView minText, maxText;
	public TextView valueText;

	public SeekBarWithStatusText(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without attaching, then added with match-parent params so it fills this frame.
		View view = inflater.inflate(LayoutIds.seekBarWithStatusText, this, false);
		addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// These lookups search the layout added just above, so it must contain every one of these
		// ids.
		seekBar = findViewById(ViewIds.seekBar);

		titleText = findViewById(ViewIds.titleText);

		valueText = findViewById(ViewIds.valueText);

		minText = findViewById(ViewIds.minText);
		maxText = findViewById(ViewIds.maxText);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Passes the enabled state down so the inner seek bar stops or resumes taking input along
		// with the frame.
		seekBar.setEnabled(enabled);
		minText.setTextColor(Color.GRAY);
		maxText.setTextColor(Color.GRAY);
	}

}
