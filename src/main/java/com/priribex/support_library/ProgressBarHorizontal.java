/*
 * Horizontal bar drawn as two stacked full-size views, the track below and the progress above.
 * Each view shows a fraction of the width by scaling along X from its left edge. The constructor
 * reads the primary and secondary progress and both colours from attributes, and setProgress later
 * updates either view. The track is scaled by the secondary value, so with the default of 0 it
 * stays hidden.
 */
package com.priribex.support_library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.priribex.commonmobile.StyleableIds;

public class ProgressBarHorizontal extends FrameLayout {
    private View progressView;
    private View trackView;
    public ProgressBarHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);

        trackView = new View(context);
        trackView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // A pivot at the left edge makes scaling shrink toward the start rather than the centre.
        trackView.setPivotX(0.0f);
        trackView.setPivotY(0.0f);
        addView(trackView);

        progressView = new View(context);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        progressView.setPivotX(0.0f);
        progressView.setPivotY(0.0f);
        // Added after the track, so it is drawn on top of it.
        addView(progressView);

        // Read attributes
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ProgressBarHorizontal);

        setProgress(a.getFloat(StyleableIds.progress, 0.0f),true);
        setProgress(a.getFloat(StyleableIds.secondaryProgress, 0.0f),false);

        progressView.setBackgroundColor(a.getColor(StyleableIds.progressColor, Color.RED));
        trackView.setBackgroundColor(a.getColor(StyleableIds.trackColor, Color.GRAY));

        a.recycle();
    }
    /**
     * Clamps to 0..1 before applying: 1.5 fills the width, -0.2 hides the view and 0.25 covers the
     * left quarter. A primary value scales the progress view, otherwise the track; an unchanged
     * value returns without touching the view.
     */
    public void setProgress(float progress, boolean isPrimary){
        if(progress>1.0f)
            progress = 1.0f;
        else if(progress<0.0f)
            progress = 0.0f;

        if(isPrimary) {
            if (progress == progressView.getScaleX())
                return;

            progressView.setScaleX(progress);
        }else {
            if(progress==trackView.getScaleX())
                return;
            trackView.setScaleX(progress);
        }
    }
}
