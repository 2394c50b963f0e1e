/*
 * Extends an ImageView with a fixed width-to-height ratio in measurement, padding taken as a
 * fraction of the view's size, shape backgrounds built by static drawable helpers, a pressed-state
 * color overlay, a color filter, and image or background loading through Glide. The constructor
 * reads the styled XML attributes in a fixed order and calls the same public setters a caller
 * would use. Every Glide load writes its source into imageSource or backgroundSource, and its
 * callback applies the result only while that field still equals the source, then resets the
 * field. A later load or a clear therefore overrides an earlier load that finishes late.
 */
package com.priribex.support_library;

import com.bumptech.glide.request.transition.Transition;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.support.AppUtils;
import com.priribex.commonmobile.StyleableIds;

import com.bumptech.glide.request.target.SimpleTarget;

public class XImageView extends AppCompatImageView {

    /**
     * Fraction of the view's width used as padding on every side; a negative value, -1 by default,
     * turns it off.
     */
    private float paddingHorizontalRatio;
    private float paddingVerticalRatio;
    /**
     * Parsed from a "w:h" string; while aspectWidth is 0, onMeasure keeps the normal measurement.
     */
    private float aspectWidth;
    private float aspectHeight;
    /**
     * True keeps the measured width and derives the height; false keeps the height and derives the
     * width.
     */
    private boolean aspectFromWidth;

    /**
     * Sizes in dp read from attributes for the shape helpers; null makes a helper use its own
     * default.
     */
    public Integer cornerRadius;
    private Integer strokeWidth;
    private Integer innerInset;
    private int strokeColor;
    private int baseColor;

    /**
     * When set, Glide requests get a center-crop and loaded images pass through applyTransform.
     */
    public boolean transformEnabled = false;

    private boolean enabled;

    private Object secondaryTag;
    // Source of the latest image/background load; results of older loads are ignored
    private Object imageSource = null;
    private Object backgroundSource = null;

    /**
     * Blends half and half with opaque black: 0xFF8040C0 gives red 64, green 32, blue 96 and alpha
     * 255, which is 0xFF402060.
     */
    private static int darken(int color) { return blendColors(color, Color.BLACK, 0.5f); }

    /**
     * Returns the drawable it is given, unchanged.
     */
    public static Drawable applyTransform(Drawable drawable) {
        return drawable;
    }

    /**
     * Weights color1 by ratio and color2 by 1 - ratio on each channel, alpha included, then
     * truncates each to an int masked to 0..255. A ratio of 1 returns color1 and 0 returns color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
        return Color.argb((int) a & 0xff, (int) r & 0xff, (int) g & 0xff, (int) b & 0xff);
    }

    /**
     * The constructor's shapeType integers 0 to 3 pick these same shapes in this order.
     */
    public enum ShapeType {
        OVAL,
        OVAL_RING,
        RECT_ROUNDED_CORNER,
        RECT_ROUNDED_CORNER_RING
    }
    private ShapeType shapeType;
    private Integer pressedColor = null;

    public static Drawable ovalDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * The pressed entry goes in first because a StateListDrawable uses the first entry whose
     * states match, and the empty state set matches every state.
     */
    public static Drawable ovalStateDrawable(int color, boolean pressedStateEnabled) {
        StateListDrawable drawable = new StateListDrawable();
        if (pressedStateEnabled) {
            drawable.addState(new int[] {android.R.attr.state_pressed}, ovalDrawable(darken(color)));
        }
        drawable.addState(new int[] {}, ovalDrawable(color));
        return drawable;
    }

    /**
     * Defaults are a 2 dp stroke, a 4 dp gap and a stroke in the fill color. The fill is inset by
     * the gap, and the stroked oval by half the stroke, so the stroke, which is centered on the
     * oval's edge, stays within the bounds. The half is taken in whole dp before conversion, so a
     * 3 dp stroke gets a 1 dp inset.
     */
    public static Drawable ovalRingDrawable(int color, Integer strokeWidth, Integer gapWidth, Integer strokeColor) {

        if (strokeWidth == null) {
            strokeWidth = 2;
        }

        if (gapWidth == null) {
            gapWidth = 4;
        }

        if (strokeColor == null) {
            strokeColor = color;
        }

        Integer _strokeInset = AppUtils.dpToPx(strokeWidth / 2);
        Integer _gapWidth = AppUtils.dpToPx(gapWidth);

        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.setShape(new OvalShape());
        backgroundDrawable.getPaint().setColor(color);

        ShapeDrawable strokeDrawable = new ShapeDrawable();
        strokeDrawable.setShape(new OvalShape());
        strokeDrawable.getPaint().setStrokeWidth(AppUtils.dpToPx(strokeWidth));
        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        strokeDrawable.getPaint().setColor(strokeColor);

        LayerDrawable drawable = new LayerDrawable(new Drawable[] {backgroundDrawable, strokeDrawable});
        drawable.setLayerInset(0, _gapWidth, _gapWidth, _gapWidth, _gapWidth);
        drawable.setLayerInset(1, _strokeInset, _strokeInset, _strokeInset, _strokeInset);

        return drawable;
    }

    public static Drawable ovalRingStateDrawable(int color, Integer strokeWidth, Integer gapWidth, Integer strokeColor, boolean pressedStateEnabled) {
        StateListDrawable drawable = new StateListDrawable();
        if (pressedStateEnabled) {
            drawable.addState(new int[] {android.R.attr.state_pressed}, ovalRingDrawable(darken(color), strokeWidth, gapWidth, strokeColor));
        }
        drawable.addState(new int[] {}, ovalRingDrawable(color, strokeWidth, gapWidth, strokeColor));
        return drawable;
    }

    /**
     * All eight radii, an x and a y for each corner, get the same value, 8 dp by default; without
     * an inner rectangle the shape is solid.
     */
    public static Drawable roundRectDrawable(int color, Integer cornerRadius) {

        if (cornerRadius == null) {
            cornerRadius = 8;
        }

        Integer _cornerRadius = AppUtils.dpToPx(cornerRadius);
        float[] cornerArray = new float[8];
        for (int i = 0; i < 8; i++) {
            cornerArray[i] = _cornerRadius;
        }

        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new RoundRectShape(cornerArray, null, null));
        drawable.getPaint().setColor(color);

        return drawable;
    }

    public static Drawable roundRectStateDrawable(int color, Integer cornerRadius, boolean pressedStateEnabled) {
        StateListDrawable drawable = new StateListDrawable();
        if (pressedStateEnabled) {
            drawable.addState(new int[] {android.R.attr.state_pressed}, roundRectDrawable(darken(color), cornerRadius));
        }
        drawable.addState(new int[] {}, roundRectDrawable(color, cornerRadius));
        return drawable;
    }

    public static Drawable roundRectRingDrawable(int color, Integer cornerRadius, Integer strokeWidth, Integer gapWidth, Integer strokeColor) {

        if (cornerRadius == null) {
            cornerRadius = 8;
        }

        if (strokeWidth == null) {
            strokeWidth = 2;
        }

        if (gapWidth == null) {
            gapWidth = 4;
        }

        if (strokeColor == null) {
            strokeColor = color;
        }

        // Unlike ovalRingDrawable, the stroke is halved after conversion to pixels, so odd dp
        // widths keep their half-pixel precision up to integer division.
        Integer _strokeWidth = AppUtils.dpToPx(strokeWidth);
        Integer _cornerRadius = AppUtils.dpToPx(cornerRadius);
        Integer _strokeInset = _strokeWidth / 2;
        Integer _gapWidth = AppUtils.dpToPx(gapWidth);

        float[] cornerArray = new float[8];
        for (int i = 0; i < 8; i++) {
            cornerArray[i] = _cornerRadius;
        }

        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.setShape(new RoundRectShape(cornerArray, null, null));
        backgroundDrawable.getPaint().setColor(color);

        ShapeDrawable strokeDrawable = new ShapeDrawable();
        strokeDrawable.setShape(new RoundRectShape(cornerArray, null, null));
        strokeDrawable.getPaint().setStrokeWidth(_strokeWidth);
        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        strokeDrawable.getPaint().setColor(strokeColor);

        LayerDrawable drawable = new LayerDrawable(new Drawable[] {backgroundDrawable, strokeDrawable});
        drawable.setLayerInset(0, _gapWidth, _gapWidth, _gapWidth, _gapWidth);
        drawable.setLayerInset(1, _strokeInset, _strokeInset, _strokeInset, _strokeInset);

        return drawable;
    }

    public static Drawable roundRectRingStateDrawable(int color, Integer cornerRadius, Integer strokeWidth, Integer gapWidth, Integer strokeColor, boolean pressedStateEnabled) {
        StateListDrawable drawable = new StateListDrawable();
        if (pressedStateEnabled) {
            drawable.addState(new int[] {android.R.attr.state_pressed}, roundRectRingDrawable(darken(color), cornerRadius, strokeWidth, gapWidth, strokeColor));
        }
        drawable.addState(new int[] {}, roundRectRingDrawable(color, cornerRadius, strokeWidth, gapWidth, strokeColor));
        return drawable;
    }

    private Paint paint = null;
    /**
     * Later attributes build on earlier ones: the pressed overlay wraps whatever background is set
     * by then, and a shape background replaces the view's background once its load finishes. An
     * invalid resource reference returns early, so no later attribute is read.
     */
    public XImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        enabled = false;
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.XImageView);

        if (ta.hasValue(StyleableIds.XImageView_aspectRatio)) {
            setAspectRatio(ta.getString(StyleableIds.XImageView_aspectRatio), ta.getBoolean(StyleableIds.XImageView_aspectRatioFromWidth, true));
        }

        // The default of -1 keeps ratio padding off in onSizeChanged.
        paddingHorizontalRatio = ta.getFloat(StyleableIds.XImageView_paddingHorizontalRatio, -1f);
        paddingVerticalRatio = ta.getFloat(StyleableIds.XImageView_paddingVerticalRatio, -1f);

        if (ta.hasValue(StyleableIds.XImageView_imageFromAsset)) {

            setImageFromAsset(ta.getString(StyleableIds.XImageView_imageFromAsset));
        }

        if (ta.hasValue(StyleableIds.XImageView_backgroundFromAsset)) {
            setBackgroundFromAsset(ta.getString(StyleableIds.XImageView_backgroundFromAsset));
        }

        if (ta.hasValue(StyleableIds.XImageView_backgroundFromRes)) {
            // getResourceId returns the -1 default when the attribute holds a value rather than a
            // reference to a resource.
            Integer resourceId = ta.getResourceId(StyleableIds.XImageView_backgroundFromRes, -1);
            if (resourceId != -1) {
                if (isInEditMode()) {
                    setBackgroundResource(resourceId);
                } else {
                    setBackgroundGlide(resourceId);
                }
            } else {
                // Not a resource: mark the view red and stop reading attributes
                setBackgroundColor(Color.RED);
                ta.recycle();
                return;
            }
        }

        if (ta.hasValue(StyleableIds.XImageView_imageFromRes)) {
            Integer resourceId = ta.getResourceId(StyleableIds.XImageView_imageFromRes, -1);
            if (resourceId != -1) {
                if (isInEditMode()) {
                    setImageResource(resourceId);
                } else {
                    setImageGlide(resourceId);
                }
            } else {
                // Not a resource: mark the view red and stop reading attributes
                setBackgroundColor(Color.RED);
                ta.recycle();
                return;
            }
        }

        // The pressed entry draws the pressed color; the default entry keeps the current
        // background, so the view looks unchanged until pressed.
        if (ta.hasValue(StyleableIds.XImageView_pressedStateColor)) {
            pressedColor = ta.getColor(StyleableIds.XImageView_pressedStateColor, Color.argb(100, 0, 0, 0));
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int []{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
            // A background resource still loading through Glide is set here directly, as its load
            // would later replace this wrapper.
            if (backgroundSource instanceof Integer) {
                setBackgroundResource((Integer) backgroundSource);
                backgroundSource = null;
            }
            drawable.addState(new int[] {}, getBackground());
            setBackground(drawable);
        }

        if (ta.hasValue(StyleableIds.XImageView_shapeType)) {
            // Red is used when no base color is given, so an unset color is easy to spot.
            baseColor = ta.getColor(StyleableIds.XImageView_baseColor, Color.RED);
            int shapeTypeInt = ta.getInt(StyleableIds.XImageView_shapeType, 0);
            // The drawable helpers take dp, and getDimension gives pixels.
            float density = Resources.getSystem().getDisplayMetrics().density;

            if (shapeTypeInt == 0) {
                if (isInEditMode()) {
                    setBackground(ovalStateDrawable(baseColor, true));
                } else {
                    setBackgroundGlide(ovalStateDrawable(baseColor, true));
                }
            } else if (shapeTypeInt == 1) {

                Float _strokeWidth = ta.getDimension(StyleableIds.XImageView_strokeWidth, -1);
                // A 6 px dimension at density 3 gives Math.round(6 / 3) = 2 dp. The -1 default
                // marks a missing attribute and becomes null, so the helper uses its own default.
                strokeWidth = _strokeWidth == -1 ? null : Math.round(_strokeWidth / density);
                Float _innerInset = ta.getDimension(StyleableIds.XImageView_innerInset, -1);
                innerInset = _innerInset == -1 ? null : Math.round(_innerInset / density);
                strokeColor = ta.getColor(StyleableIds.XImageView_strokeColor, baseColor);
                if (isInEditMode()) {
                    setBackground(ovalRingStateDrawable(baseColor, strokeWidth, innerInset, strokeColor, true));
                } else {
                    setBackgroundGlide(ovalRingStateDrawable(baseColor, strokeWidth, innerInset, strokeColor, true));
                }

            } else if (shapeTypeInt == 2) {
                Float _cornerRadius = ta.getDimension(StyleableIds.XImageView_cornerRadius, -1);
                cornerRadius = _cornerRadius == -1 ? null : Math.round(_cornerRadius / density);
                if (isInEditMode()) {
                    setBackground(roundRectStateDrawable(baseColor, cornerRadius, true));
                } else {
                    setBackgroundGlide(roundRectStateDrawable(baseColor, cornerRadius, true));
                }
            } else if (shapeTypeInt == 3) {

                Float _cornerRadius = ta.getDimension(StyleableIds.XImageView_cornerRadius, -1);
                cornerRadius = _cornerRadius == -1 ? null : Math.round(_cornerRadius / density);
                Float _strokeWidth = ta.getDimension(StyleableIds.XImageView_strokeWidth, -1);
                strokeWidth = _strokeWidth == -1 ? null : Math.round(_strokeWidth / density);
                Float _innerInset = ta.getDimension(StyleableIds.XImageView_innerInset, -1);
                innerInset = _innerInset == -1 ? null : Math.round(_innerInset / density);
                strokeColor = ta.getColor(StyleableIds.XImageView_strokeColor, baseColor);
                if (isInEditMode()) {
                    setBackground(roundRectRingStateDrawable(baseColor, cornerRadius, strokeWidth, innerInset, strokeColor, true));
                } else {
                    setBackgroundGlide(roundRectRingStateDrawable(baseColor, cornerRadius, strokeWidth, innerInset, strokeColor, true));
                }
            }
        }

        if (ta.hasValue(StyleableIds.XImageView_colorReplaceWith)) {
            // A SRC_ATOP filter paints the color over the image's non-transparent pixels and keeps
            // their alpha, so the image's shape is recolored in one flat color.
            setColorReplaceWith(ta.getColor(StyleableIds.XImageView_colorReplaceWith, Color.BLACK));
        }

        ta.recycle();
    }

    /**
     * The result replaces the parent's measurement whatever the spec allows. For "16:9" with a
     * measured width of 320, the height is Math.round(320 / 1.777...) = 180; from a height of 90,
     * the width is 160.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (aspectWidth > 0) {
            float ratio = aspectWidth / aspectHeight;
            int width = 0;
            int height = 0;
            if (aspectFromWidth) {
                width = getMeasuredWidth();
                height = Math.round(width / ratio);
            } else {
                height = getMeasuredHeight();
                width = Math.round(height * ratio);
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The same padding goes on all four sides; when both ratios are set, the vertical one wins
        // because it is assigned last. A 200 px wide view with a ratio of 0.1 gets 20 px.
        int padding = -1;
        if (paddingHorizontalRatio >= 0) {
            padding = Math.round(w * paddingHorizontalRatio);
        }

        if (paddingVerticalRatio >= 0) {
            padding = Math.round(h * paddingVerticalRatio);
        }

        if (padding >  -1) {
            setPadding(padding, padding, padding, padding);
        }
    }

    public void clearImage() {
        // Forgets the pending load, so its result is not set after the clear.
        imageSource = null;
        setImageDrawable(null);
        setImageBitmap(null);
    }

    public void clearBackground() {
        backgroundSource = null;
        setBackground(null);
    }

    public Object getTagSecondary() { return secondaryTag; }
    public void setTagSecondary(Object tag) { secondaryTag = tag; }

    public void setImageFromAsset(String assetName) {

        imageSource = assetName;

        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(Uri.parse("file:///android_asset/" + assetName));

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        // A SimpleTarget is not attached to the view, so the source check in the callback is the
        // only thing that drops stale results.
        builder.into(new SimpleTarget() {

            public void onDrawableReady(Drawable resource, Transition transition) {
                // The check uses equals, so asking for the same asset twice lets the first load
                // that finishes apply; it clears imageSource, and the second result is then
                // dropped.
                if (assetName.equals(imageSource)) {
                    setImageDrawable(transformEnabled ? applyTransform(resource) : resource);
                    imageSource = null;
                }
            }

            // onResourceReady forwards the loaded object to onDrawableReady, cast to Drawable.
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }

        });
    }

    public void setBackgroundFromAsset(String assetName) {

        backgroundSource = assetName;

        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(Uri.parse("file:///android_asset/" + assetName));

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        builder.into(new SimpleTarget() {

            public void onDrawableReady(Drawable resource, Transition transition) {
                if (assetName.equals(backgroundSource)) {
                    setBackground(resource);
                    backgroundSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    /**
     * Same scheme as setImageFromAsset, keyed on the Uri.
     */
    public void setImageGlide(Uri uri) {
        // Null clears the image, and any pending load, instead of starting a load.
        if (uri == null) {
            clearImage();
            return;
        }

        imageSource = uri;

        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(uri);

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        builder.into(new SimpleTarget() {
            public void onDrawableReady(Drawable resource, Transition transition) {
                if (uri.equals(imageSource)) {
                    setImageDrawable(transformEnabled ? applyTransform(resource) : resource);
                    imageSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    public void setImageGlide(Integer resourceId) {
        // Zero or a negative id counts as no image and clears it.
        if (resourceId <= 0) {
            clearImage();
            return;
        }

        imageSource = resourceId;

        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(resourceId);

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        builder.into(new SimpleTarget() {
            public void onDrawableReady(Drawable resource, Transition transition) {
                if (resourceId.equals(imageSource)) {
                    setImageDrawable(transformEnabled ? applyTransform(resource) : resource);
                    imageSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    /**
     * Drawables compare by identity, so only this exact instance counts as current.
     */
    public void setImageGlide(Drawable drawable) {
        if (drawable == null) {
            clearImage();
            return;
        }
        imageSource = drawable;
        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(drawable);

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        builder.into(new SimpleTarget() {
            public void onDrawableReady(Drawable resource, Transition transition) {
                if (drawable.equals(imageSource)) {
                    setImageDrawable(transformEnabled ? applyTransform(resource) : resource);
                    imageSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    /**
     * Bitmaps compare by identity, so only this exact instance counts as current.
     */
    public void setImageGlide(Bitmap bitmap) {
        if (bitmap == null) {
            clearImage();
            return;
        }
        imageSource = bitmap;
        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(bitmap);

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }
        builder.into(new SimpleTarget() {
            public void onDrawableReady(Drawable resource, Transition transition) {
                if (bitmap.equals(imageSource)) {
                    setImageDrawable(transformEnabled ? applyTransform(resource) : resource);
                    imageSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    /**
     * Background version of setImageGlide(Integer): ids of zero or less clear the background, and
     * only the latest background source is applied.
     */
    public void setBackgroundGlide(Integer resourceId) {
        if (resourceId <= 0) {
            clearBackground();
            return;
        }
        backgroundSource = resourceId;
        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(resourceId);

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        builder.into(new SimpleTarget() {
            public void onDrawableReady(Drawable resource, Transition transition) {
                if (resourceId.equals(backgroundSource)) {
                    setBackground(resource);
                    backgroundSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    /**
     * Loads the drawable through Glide as the background; the shape helpers' drawables reach the
     * view this way at run time.
     */
    public void setBackgroundGlide(Drawable drawable) {
        if (drawable == null) {
            clearBackground();
            return;
        }
        backgroundSource = drawable;
        RequestBuilder builder = Glide.with(getContext().getApplicationContext())
                .load(drawable);

        if (transformEnabled) {
            builder.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform());
        }

        builder.into(new SimpleTarget() {
            public void onDrawableReady(Drawable resource, Transition transition) {
                if (drawable.equals(backgroundSource)) {
                    setBackground(resource);
                    backgroundSource = null;
                }
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }
        });
    }

    public void setColorReplaceWith(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * "4:3" gives 4 and 3; only the first two parts are used. A value without a colon throws
     * ArrayIndexOutOfBoundsException, and a part that is not a number throws
     * NumberFormatException. requestLayout makes onMeasure apply the new ratio.
     */
    public void setAspectRatio(String ratio, boolean attachToWidth) {
        String[] aspectArray = ratio.split(":");
        aspectWidth = Float.parseFloat(aspectArray[0]);
        aspectHeight = Float.parseFloat(aspectArray[1]);
        aspectFromWidth = attachToWidth;
        requestLayout();
    }

}
