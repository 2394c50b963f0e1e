/*
 * Compound row view that inflates a fixed layout with a leading icon, title, subtitle and trailing
 * icon, and styles each part from XML attributes. Each attribute is applied only when present, so
 * the layout's own values hold otherwise. Without a trailingIcon attribute, the trailing view is
 * removed and the row's right padding grows by 10dp. With one, the trailing background, width,
 * padding and colour are read as well. While pressed, a plain colour background is darkened, and
 * it is restored on release or cancel.
 */
package com.priribex.support_library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.AppUtils;
import com.priribex.commonmobile.LayoutIds;
import com.priribex.commonmobile.StyleableIds;
import com.priribex.commonmobile.ViewIds;

public class ImageTextView extends FrameLayout {
    public XImageView iconView;
    public XImageView trailingIconView;
    public TextView titleView;
    public TextView subtitleView;
    /**
     * Background colour saved at ACTION_DOWN and written back at ACTION_UP or ACTION_CANCEL.
     */
    private int originalColor;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //inflate layout
        LayoutInflater.from(context).inflate(LayoutIds.imageText, this, true);

        // Inflating with attachToRoot true makes the layout's root this view's first child; it
        // must be a LinearLayout, since the trailing icon is removed from it.
        LinearLayout container = (LinearLayout) getChildAt(0);
        iconView = findViewById(ViewIds.icon);
        titleView = findViewById(ViewIds.title);
        subtitleView = findViewById(ViewIds.subtitle);
        trailingIconView = findViewById(ViewIds.trailingIcon);

        // Read attributes
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ImageTextView);
        if(a.hasValue(StyleableIds.icon)) {
            iconView.setImageResource(a.getResourceId(StyleableIds.icon,0));
        }
        if(a.hasValue(StyleableIds.iconWidth)) {
            // Changes the existing layout params in place; this runs in the constructor, before
            // the first layout pass that uses them.
            iconView.getLayoutParams().width = a.getDimensionPixelSize(StyleableIds.iconWidth,AppUtils.dpToPx(50));
        }
        if(a.hasValue(StyleableIds.iconBackground)) {
            iconView.setBackgroundGlide(a.getResourceId(StyleableIds.iconBackground,0));
        }
        if(a.hasValue(StyleableIds.iconPadding)) {
            int padding = a.getDimensionPixelSize(StyleableIds.iconPadding, 0);
            iconView.setPadding(padding,padding,padding,padding);
        }
        if(a.hasValue(StyleableIds.iconColor)) {
            iconView.setColorReplaceWith(a.getColor(StyleableIds.iconColor,-1));
        }
        if(a.hasValue(StyleableIds.title)) {
            titleView.setText(a.getText(StyleableIds.title));
        }
        if(a.hasValue(StyleableIds.titleSize)) {
            // The size is read in pixels and applied with COMPLEX_UNIT_PX, so the dimension is not
            // scaled a second time.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(StyleableIds.titleSize,0));
        }
        if(a.hasValue(StyleableIds.titleColor)) {
            titleView.setTextColor(a.getColor(StyleableIds.titleColor,-1));
        }
        if(a.hasValue(StyleableIds.subtitle)) {
            subtitleView.setText(a.getText(StyleableIds.subtitle));
        }
        if(a.hasValue(StyleableIds.subtitleSize)) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(StyleableIds.subtitleSize,0));
        }
        if(a.hasValue(StyleableIds.subtitleColor)) {
            subtitleView.setTextColor(a.getColor(StyleableIds.subtitleColor,-1));
        }
        if(a.hasValue(StyleableIds.trailingIcon)) {
            trailingIconView.setImageResource(a.getResourceId(StyleableIds.trailingIcon,0));
            // Trailing styling attributes are read only when trailingIcon is set, because
            // otherwise the view is removed.
            if(a.hasValue(StyleableIds.trailingBackground)) {
                trailingIconView.setBackgroundGlide(a.getResourceId(StyleableIds.trailingBackground,0));
            }
            if(a.hasValue(StyleableIds.trailingWidth)) {
                trailingIconView.getLayoutParams().width = a.getDimensionPixelSize(StyleableIds.trailingWidth,AppUtils.dpToPx(50));
            }
            if(a.hasValue(StyleableIds.trailingPadding)) {
                int padding = a.getDimensionPixelSize(StyleableIds.trailingPadding, 0);
                trailingIconView.setPadding(padding,padding,padding,padding);
            }
            if(a.hasValue(StyleableIds.trailingColor)) {
                trailingIconView.setColorReplaceWith(a.getColor(StyleableIds.trailingColor,-1));
            }
        }else {
            container.removeView(trailingIconView);
            // Only the right padding grows, by 10dp; the left, top and bottom padding keep the
            // layout's values.
            container.setPadding(container.getPaddingLeft(),container.getPaddingTop(),container.getPaddingRight()+ AppUtils.dpToPx(10),container.getPaddingBottom());
        }

        // Recycled only after every attribute has been read; the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    /**
     * Computes the pressed colour. Colours with alpha 200 or more get darker: each RGB channel
     * drops by 50, floored at 0, so RGB 128,128,128 becomes 78,78,78 and RGB 30,200,90 becomes
     * 0,150,40. Colours with less alpha keep their RGB and gain 50 alpha, capped at 255, so alpha
     * 100 becomes 150.
     */
    private int adjustColor(int fromColor){
        int alpha = Color.alpha(fromColor);
        if(alpha>=200) {
            int r = Color.red(fromColor) - 50;
            int g = Color.green(fromColor) - 50;
            int b = Color.blue(fromColor) - 50;
            return Color.argb(alpha, Math.max(r, 0), Math.max(g, 0), Math.max(b, 0));
        }else {
            alpha+=50;
            int r = Color.red(fromColor);
            int g = Color.green(fromColor);
            int b = Color.blue(fromColor);
            return Color.argb(Math.min(alpha,255), Math.max(r, 0), Math.max(g, 0), Math.max(b, 0));
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first, so standard click and press handling still happens; its
        // result is ignored, and true is returned for every event, so this view takes the whole
        // gesture.
        super.onTouchEvent(event);

            if(event.getAction()== MotionEvent.ACTION_DOWN){
                Drawable background = getBackground();
                // Only a plain colour background is darkened; the touch is still taken.
                if(!(background instanceof ColorDrawable))
                    return true;

                // The colour is saved before darkening so that release can restore it exactly.
                originalColor = ((ColorDrawable)background).getColor();
                int color = adjustColor(originalColor);

                setBackgroundColor(color);
            }else if(event.getAction()==MotionEvent.ACTION_MOVE){

            }else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                // Restores only when the background is still a plain colour, the same case that
                // was darkened on press.
                if(getBackground() instanceof ColorDrawable)
                    setBackgroundColor(originalColor);
            }
            return true;
    }
}
