/*
 * Stacks a play/pause icon and an indeterminate spinner in one FrameLayout. setPlayState shows the
 * spinner while the session is buffering, and otherwise shows the icon chosen from the
 * PlaybackStateCompat. Clicks reach the caller's listener only while the icon is visible.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.priribex.commonmobile.DrawableIds;
import com.priribex.support_library.XImageView;

public class PlayPauseButton extends FrameLayout implements View.OnClickListener
{
    private XImageView imageView;
    private ProgressBar progressBar;
    private OnClickListener listener;

    public PlayPauseButton(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // The same attribute set goes to the inner image, so the view's XML attributes also apply
        // to it.
        imageView = new XImageView(context, attributeSet);
        imageView.setImageResource(DrawableIds.playIcon);
        imageView.setColorReplaceWith(Color.WHITE);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(imageView);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setVisibility(GONE);
        addView(progressBar);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's borderless selectable background so the button gives touch
        // feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        setBackgroundResource(typedValue.resourceId);
        // Registered through super because the override below only stores the caller's listener;
        // the frame itself stays the click handler.
        super.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View view)
    {
        // Clicks during buffering are dropped, since the icon is hidden then.
        if(imageView.getVisibility() != VISIBLE)
        { return; }

        if(listener != null)
        {
            // The listener receives the whole button, not the inner image.
            listener.onClick(PlayPauseButton.this);
        }
    }

    public void setPlayState(PlaybackStateCompat playbackStateCompat)
    {
        if(playbackStateCompat == null) { return; }

        if(playbackStateCompat.getState() == PlaybackStateCompat.STATE_BUFFERING)
        {
            imageView.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        }
        else
        {
            imageView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);

            // States other than playing and paused keep whichever icon is already shown.
            if(playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING)
            {
                imageView.setImageGlide(DrawableIds.pauseIcon);
            }
            else if(playbackStateCompat.getState() == PlaybackStateCompat.STATE_PAUSED)
            {
                imageView.setImageGlide(DrawableIds.playIcon);
            }
        }
    }
}
