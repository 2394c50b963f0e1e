/*
 * Gives styleable attribute arrays and their index constants short names for custom views that
 * read XML attributes. An int[] field is passed to obtainStyledAttributes, and an int field is a
 * position in the TypedArray that call returns. Each value equals the R.styleable entry it names,
 * so an index only has meaning when used with the array of its own styleable.
 */
package com.priribex.commonmobile;

/**
 * Styleables, as R.styleable. The unprefixed indices belong to ImageTextView, KeyValueView and
 * ProgressBarHorizontal.
 */
public abstract class StyleableIds {
    /**
     * Each array lists a view's attribute ids in a fixed order, and the index constants below
     * point into that order.
     */
    public static final int[] AmplitudeViewer = R.styleable.AmplitudeViewer;
    public static final int[] EqView = R.styleable.EqView;
    /**
     * ImageTextView's array pairs with the unprefixed indices from icon to trailingColor further
     * down.
     */
    public static final int[] ImageTextView = R.styleable.ImageTextView;
    public static final int[] KeyValueView = R.styleable.KeyValueView;
    public static final int[] ProgressBarHorizontal = R.styleable.ProgressBarHorizontal;
    public static final int[] SeekBarRectangular = R.styleable.SeekBarRectangular;
    /**
     * XImageView's sixteen prefixed indices run from aspectRatio to strokeWidth.
     */
    public static final int[] XImageView = R.styleable.XImageView;
    /**
     * Prefixed indices keep the styleable name, so AmplitudeViewer_colorWaveLines must be read
     * from a TypedArray obtained with the AmplitudeViewer array and no other.
     */
    public static final int AmplitudeViewer_colorCenterLines = R.styleable.AmplitudeViewer_colorCenterLines;
    public static final int AmplitudeViewer_colorOtherLines = R.styleable.AmplitudeViewer_colorOtherLines;
    public static final int AmplitudeViewer_colorWaveLines = R.styleable.AmplitudeViewer_colorWaveLines;
    public static final int AmplitudeViewer_widthWaveLines = R.styleable.AmplitudeViewer_widthWaveLines;
    public static final int EqView_bandHeight = R.styleable.EqView_bandHeight;
    public static final int EqView_gridColor = R.styleable.EqView_gridColor;
    public static final int EqView_highlightColor = R.styleable.EqView_highlightColor;
    public static final int EqView_label = R.styleable.EqView_label;
    public static final int EqView_lineThickness = R.styleable.EqView_lineThickness;
    public static final int EqView_maxStep = R.styleable.EqView_maxStep;
    public static final int EqView_positiveColor = R.styleable.EqView_positiveColor;
    public static final int EqView_value = R.styleable.EqView_value;
    /**
     * SeekBarRectangular has only autoGenerate among the indices held here.
     */
    public static final int SeekBarRectangular_autoGenerate = R.styleable.SeekBarRectangular_autoGenerate;
    public static final int XImageView_aspectRatio = R.styleable.XImageView_aspectRatio;
    public static final int XImageView_aspectRatioFromWidth = R.styleable.XImageView_aspectRatioFromWidth;
    public static final int XImageView_backgroundFromAsset = R.styleable.XImageView_backgroundFromAsset;
    public static final int XImageView_backgroundFromRes = R.styleable.XImageView_backgroundFromRes;
    public static final int XImageView_baseColor = R.styleable.XImageView_baseColor;
    public static final int XImageView_colorReplaceWith = R.styleable.XImageView_colorReplaceWith;
    public static final int XImageView_cornerRadius = R.styleable.XImageView_cornerRadius;
    public static final int XImageView_imageFromAsset = R.styleable.XImageView_imageFromAsset;
    public static final int XImageView_imageFromRes = R.styleable.XImageView_imageFromRes;
    public static final int XImageView_innerInset = R.styleable.XImageView_innerInset;
    public static final int XImageView_paddingHorizontalRatio = R.styleable.XImageView_paddingHorizontalRatio;
    public static final int XImageView_paddingVerticalRatio = R.styleable.XImageView_paddingVerticalRatio;
    public static final int XImageView_pressedStateColor = R.styleable.XImageView_pressedStateColor;
    public static final int XImageView_shapeType = R.styleable.XImageView_shapeType;
    public static final int XImageView_strokeColor = R.styleable.XImageView_strokeColor;
    public static final int XImageView_strokeWidth = R.styleable.XImageView_strokeWidth;

    /**
     * These names drop the ImageTextView_ prefix. Every styleable numbers its attributes from 0,
     * so icon can hold the same int as keyText or progress. Reading it from another view's
     * TypedArray then returns a different attribute without any error.
     */
    public static final int icon = R.styleable.ImageTextView_icon;
    public static final int iconWidth = R.styleable.ImageTextView_iconWidth;
    public static final int iconBackground = R.styleable.ImageTextView_iconBackground;
    public static final int iconPadding = R.styleable.ImageTextView_iconPadding;
    public static final int iconColor = R.styleable.ImageTextView_iconColor;
    public static final int title = R.styleable.ImageTextView_title;
    public static final int titleSize = R.styleable.ImageTextView_titleSize;
    public static final int titleColor = R.styleable.ImageTextView_titleColor;
    public static final int subtitle = R.styleable.ImageTextView_subtitle;
    public static final int subtitleSize = R.styleable.ImageTextView_subtitleSize;
    public static final int subtitleColor = R.styleable.ImageTextView_subtitleColor;
    /**
     * The trailing indices are ImageTextView attributes as well and need the same ImageTextView
     * TypedArray as icon and title.
     */
    public static final int trailingIcon = R.styleable.ImageTextView_trailingIcon;
    public static final int trailingBackground = R.styleable.ImageTextView_trailingBackground;
    public static final int trailingWidth = R.styleable.ImageTextView_trailingWidth;
    public static final int trailingPadding = R.styleable.ImageTextView_trailingPadding;
    public static final int trailingColor = R.styleable.ImageTextView_trailingColor;

    /**
     * KeyValueView indices; use them only with a TypedArray obtained from the KeyValueView array.
     */
    public static final int keyText = R.styleable.KeyValueView_keyText;
    public static final int controlType = R.styleable.KeyValueView_controlType;
    public static final int weight = R.styleable.KeyValueView_weight;

    /**
     * ProgressBarHorizontal indices. Here progress is an XML attribute index, not the fraction
     * that setProgress takes at runtime.
     */
    public static final int progress = R.styleable.ProgressBarHorizontal_progress;
    public static final int secondaryProgress = R.styleable.ProgressBarHorizontal_secondaryProgress;
    public static final int progressColor = R.styleable.ProgressBarHorizontal_progressColor;
    public static final int trackColor = R.styleable.ProgressBarHorizontal_trackColor;
}
