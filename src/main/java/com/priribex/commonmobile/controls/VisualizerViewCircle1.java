/*
 * Draws an audio visualizer: a ring of bars around the view's centre whose lengths follow FFT
 * magnitudes, an outward-drifting ring of particle dots, a pulsing title bitmap in the middle and
 * an optional blurred background image. updateData pulls spectrum data from fftProvider into
 * barHeights and amplitude. onDraw renders from those values and then decays them, so a bar rises
 * only when new data exceeds its current height and otherwise shrinks by a fixed step each frame.
 * onSizeChanged sets the centre and radius and clears cached rectangles that onDraw rebuilds
 * lazily, and setImage loads a blurred copy of an image through Glide and fades it in.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.priribex.commonmobile.BlurTransformation;
import com.priribex.commonmobile.StringIds;

import com.bumptech.glide.load.DataSource;

import app.support.AppUtils;
import app.support.BitmapCanvas;

import com.bumptech.glide.load.engine.GlideException;

import visualizer.VisualizerBase;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class VisualizerViewCircle1 extends VisualizerBase {
    private int barCount;
    /**
     * Radial distance of each particle from the centre, one per bar angle; a particle returns to
     * radius when it leaves the view.
     */
    private float[] particles;
    /**
     * Bar lengths beyond the ring, one per angle step; raised by updateData and lowered by 5 per
     * frame in onDraw, with a floor of 1.
     */
    private float[] barHeights;
    /**
     * Bass level capped at 30 that pushes the ring outward, speeds up particles and scales the
     * title; onDraw lowers it by 1 per frame.
     */
    private float amplitude = 0;
    /**
     * Set in onSizeChanged to 20% of the smaller view side; it stays 0 before the first size
     * change, so particles first start at the centre.
     */
    private float radius;
    private float centerX;
    private float centerY;
    private int barStrokeWidth = AppUtils.dpToPx(3);
    private int particleStrokeWidth = AppUtils.dpToPx(1);
    private Bitmap sourceBitmap;
    private Rect textSrcRect = null;
    private Rect textDstRect = null;
    private Bitmap textBitmap;
    private Paint textPaint;
    private Paint bitmapPaint;
    private Rect srcRect = null;
    private Rect dstRect = null;
    /**
     * Dimming colour derived from the background image; null means onDraw must recompute it on the
     * next frame.
     */
    private Integer backgroundColor = null;
    private Paint barPaint = new Paint();


    public VisualizerViewCircle1(Context context, AttributeSet attrs) {
        super(context, attrs);

        barPaint.setColor(Color.WHITE);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        // setBarCount allocates barHeights and particles, so it has to run before any draw or data
        // update.
        setBarCount(100);
    }

    private void initParticles() {
        particles = new float[barCount];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = radius;
        }
    }

    @Override
    protected void updateData() {
        if (!stopped) {
            // Requests half as many bins as there are bars because only half of the circle is
            // filled from the spectrum and the rest is mirrored.
            float[] freq = fftProvider.getFft(this, barCount / 2);
            if (freq == null) return;
            // Caps each bar at the ring radius, e.g. 100 px on a 500 px wide view.
            int maxLimit = Math.round(radius / (1f));
            // With the default 100 bars, quarter = 25 and lowBars = 15. The bins needed are 0..14 and 30..49,
            // which fit in the 50 bins requested.
            int quarter = barCount / 4;
            int lowBars = (int) Math.round(barCount * 0.15);
            // Spread the spectrum over one half of the circle, then mirror it into the remaining quarters.
            for (int i = quarter + lowBars, j = 0; i > quarter; i--, j++) {
                // Magnitudes are scaled by 20, and a bar only grows here, so a smaller new value
                // leaves the decaying height in place.
                float h = freq[j] * 20;
                if (barHeights[i] < h) barHeights[i] = Math.min(h, maxLimit);
            }
            // Mirrors around bar quarter+lowBars: with 100 bars, bars 40..54 copy bars 40 down to
            // 26.
            for (int i = 0; i < lowBars; i++) {
                barHeights[quarter + lowBars + i] = barHeights[quarter + lowBars - i];
            }
            // Fills the rest of the half circle from bin lowBars*2 upward: with 100 bars, bars
            // 55..74 take bins 30..49.
            for (int i = quarter + lowBars * 2, j = lowBars * 2; i < quarter + barCount / 2; i++, j++) {
                float h = freq[j] * 20;
                if (barHeights[i] < h) barHeights[i] = Math.min(h, maxLimit);
            }
            // With 100 bars, bars 0..24 copy bars 50 down to 26 and bars 99 down to 75 copy bars
            // 50..74, so the right half mirrors the left half.
            for (int i = 0; i < quarter; i++) {
                barHeights[i] = barHeights[quarter * 2 - i];
                barHeights[barCount - 1 - i] = barHeights[barCount / 2 + i];
            }
            // Sums the ten lowest bins as a bass level, which needs barCount/2 to be at least 10;
            // amplitude only rises here, while onDraw lowers it.
            float lowSum = 0;
            for (int i = 0; i < 10; i++) {
                lowSum += freq[i];
            }
            if (lowSum > amplitude) {
                amplitude = lowSum;
            }
            if (amplitude > 30f) {
                amplitude = 30;
            }
        }
    }

    public VisualizerViewCircle1 setBarCount(int barCount) {
        this.barCount = barCount;
        barHeights = new float[barCount];
        for (int i = 0; i < barCount; i++) {
            barHeights[i] = 0;
        }
        initParticles();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sourceBitmap != null) {
            // Builds a centre-crop destination once per image or size: a 1000x500 image on a
            // 400x800 view scales to 1600x800, giving destination (-600, 0, 1000, 800).
            if (srcRect == null || dstRect == null) {
                srcRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                float sourceRatio = sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();
                int newWidth = getWidth();
                int newHeight = Math.round(newWidth / sourceRatio);
                if (newHeight < getHeight()) {
                    newHeight = getHeight();
                    newWidth = Math.round(newHeight * sourceRatio);
                }
                int x = (getWidth() - newWidth) / 2;
                int y = (getHeight() - newHeight) / 2;
                dstRect = new Rect(x, y, getWidth() - x, getHeight() - y);
            }

            // Fades the image in one alpha step per frame, so starting from 0 it takes 255 frames
            // to become opaque.
            if (bitmapPaint.getAlpha() < 255) {
                bitmapPaint.setAlpha(bitmapPaint.getAlpha() + 1);
            }
            canvas.drawBitmap(sourceBitmap, srcRect, dstRect, bitmapPaint);

            if (backgroundColor == null) {
                // Darken the background when the image's average colour is bright.
                Bitmap onePixel = Bitmap.createScaledBitmap(sourceBitmap, 1, 1, true);
                int pixel = onePixel.getPixel(0, 0);
                int[] rgb = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
                // Weighted brightness where pure white gives about 255; above 150 a 100-alpha
                // black overlay dims the image, otherwise a fully transparent colour is drawn.
                int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
                if (brightness > 150) {
                    backgroundColor = Color.argb(100, 0, 0, 0);
                } else {
                    backgroundColor = 0;
                }
            }
            canvas.drawColor(backgroundColor);
        }

        barPaint.setStrokeWidth(barStrokeWidth);
        // Bars start at the ring pushed outward by amplitude, so bass makes the whole ring swell
        // by up to 30 px.
        float circle = amplitude + radius;
        double radiansPerDegree = Math.PI / 180.0;
        double degreesPerBar = 360F / barCount;
        int done = 0;
        for (int i = 0; i < barCount; i++) {
            double angle = i * (degreesPerBar * radiansPerDegree);
            float startX = (float) (circle * Math.cos(angle));
            float startY = (float) (circle * Math.sin(angle));
            double line = circle + barHeights[i];
            float stopX = (float) (line * Math.cos(angle));
            float stopY = (float) (line * Math.sin(angle));
            // Y offsets are subtracted from centerY because canvas y grows downward, so angles run
            // counterclockwise from the right.
            canvas.drawLine(startX + centerX, centerY - startY, stopX + centerX, centerY - stopY, barPaint);
            // Decay happens after drawing; done counts the bars resting at the floor of 1.
            barHeights[i] -= 5;
            if (barHeights[i] < 1) {
                barHeights[i] = 1;
                done++;
            }
        }

        barPaint.setStrokeWidth(particleStrokeWidth);
        for (int i = 0; i < particles.length; i++) {
            double angle = i * (degreesPerBar * radiansPerDegree);
            // Particles move outward by a third of the amplitude per frame, so they stand still
            // when amplitude is 0.
            particles[i] += amplitude / 3;
            float x = (float) (particles[i] * Math.cos(angle));
            float y = (float) (particles[i] * Math.sin(angle));
            // A particle outside the view is sent back to the ring instead of being drawn.
            if (centerX + x < 0 || centerX + x > getWidth() || centerY - y < 0 || centerY - y > getHeight()) {
                particles[i] = radius;
            } else {
                canvas.drawPoint(x + centerX, centerY - y, barPaint);
            }
        }

        // Built on the first draw: the text size starts at 300 and drops by 1 until the title is
        // narrower than the ring's diameter, and a second line at half that size goes below it.
        if (textBitmap == null) {
            int w = Math.round(radius * 2);
            int h = w;
            String text = getContext().getString(StringIds.visualizerTitle) + " 7.1";
            Rect bounds = new Rect();
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setFilterBitmap(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(300);
            textPaint.setTextAlign(Paint.Align.CENTER);
            do {
                textPaint.setTextSize(textPaint.getTextSize() - 1);
                textPaint.getTextBounds(text, 0, text.length(), bounds);
            } while (bounds.width() >= w);

            textBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new BitmapCanvas(textBitmap);
            // A baseline at (w + text height) / 2 centres the title vertically in the square
            // bitmap.
            textCanvas.drawText(text, w / 2f, (w + bounds.height()) / 2f, textPaint);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.parseColor("#75ffffff"));
            p.setTextSize(textPaint.getTextSize() / 2);
            p.setTextAlign(Paint.Align.CENTER);
            textCanvas.drawText("www.devstudio.example", w / 2f, (w + (bounds.height() * 3)) / 2f, p);
        }

        if (textSrcRect == null || textDstRect == null) {
            textSrcRect = new Rect(0, 0, textBitmap.getWidth(), textBitmap.getHeight());
            textDstRect = new Rect();
        }

        // Half side of the title square, 90% of the swelled ring, so the title pulses with the
        // bass.
        int size = Math.round((radius + amplitude) * 0.9f);
        if (textDstRect == null) {
            AppUtils.logInfo("AAA");
        }
        textDstRect.left = getWidth() / 2 - size;
        textDstRect.top = getHeight() / 2 - size;
        textDstRect.right = textDstRect.left + size * 2;
        textDstRect.bottom = textDstRect.top + size * 2;
        canvas.drawBitmap(textBitmap, textSrcRect, textDstRect, textPaint);

        // Amplitude falls by 1 per frame with a floor of 0, e.g. from the cap of 30 to 0 in 30
        // frames without new bass.
        amplitude -= 1;
        if (amplitude < 0) amplitude = 0;

        // Once stopped and every bar has reached the floor, pending messages with what 0 are
        // removed from the inherited handler.
        if (stopped && done == barCount) handler.removeMessages(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = (int) Math.round(Math.min(w, h) * 0.2);
        initParticles();
        // Nulling the cached rectangles makes onDraw recompute the crop and title placement for
        // the new size.
        textDstRect = null;
        textSrcRect = null;
        dstRect = null;
        srcRect = null;
    }

    public VisualizerViewCircle1 setBarStrokeWidth(int barStrokeWidth) {
        this.barStrokeWidth = barStrokeWidth;
        return this;
    }

    /**
     * A null image clears the background at once; otherwise loading is asynchronous and the
     * previous image stays until it finishes.
     */
    public VisualizerViewCircle1 setImage(final Bitmap source) {
        if (source == null) {
            sourceBitmap = null;
            dstRect = null;
            srcRect = null;
            backgroundColor = null;
            return this;
        }

        Glide.with(getContext().getApplicationContext())
                .load(source)
                .transform(new BlurTransformation(getContext(), 10))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            bitmapPaint.setFilterBitmap(true);
                            bitmapPaint.setAlpha(100);

                            // The blurred result is drawn at alpha 200 over a mutable copy of the
                            // original, blending the two into the new background.
                            Bitmap blurred = ((BitmapDrawable) resource).getBitmap();
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setAlpha(200);
                            BitmapCanvas canvas = new BitmapCanvas(source.copy(Bitmap.Config.ARGB_8888, true));
                            canvas.drawBitmap(blurred, 0, 0, paint);
                            sourceBitmap = canvas.getBitmap();

                            // Alpha 0 restarts the fade-in done in onDraw, and nulling the
                            // rectangles and colour makes onDraw recompute them for the new
                            // bitmap.
                            bitmapPaint.setAlpha(0);
                            dstRect = null;
                            srcRect = null;
                            backgroundColor = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returning true tells Glide the result was handled here, so the target is
                        // not given the resource.
                        return true;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure; the previous background
                        // remains.
                        return false;
                    }
                }).submit();

        return this;
    }
}
