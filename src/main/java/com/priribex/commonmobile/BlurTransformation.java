/*
 * Blurs bitmaps loaded through Glide with RenderScript's intrinsic Gaussian blur at a fixed
 * radius, and keys Glide's caches on that radius. The constructor creates one RenderScript context
 * that every transform call reuses. transform copies the source into a mutable ARGB_8888 bitmap,
 * blurs it into a second allocation and writes the result back over the copy. equals, hashCode and
 * updateDiskCacheKey all depend only on the radius, so two instances with the same radius share
 * cached results.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.security.MessageDigest;

public class BlurTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    /**
     * Passed unchanged to ScriptIntrinsicBlur.setRadius, which accepts values greater than 0 and
     * at most 25 and throws for others.
     */
    private float radius;

    private RenderScript renderScript;

    public BlurTransformation(Context context, float blurRadius) {
        super();
        radius = blurRadius;
        renderScript = RenderScript.create(context);
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The copy is mutable and uses 4 bytes per pixel, which matches the U8_4 element below;
        // the source bitmap is left untouched, and the copy is what gets returned.
        Bitmap bitmap = toTransform.copy(Bitmap.Config.ARGB_8888,true);

        final Allocation input = Allocation.createFromBitmap(renderScript, bitmap,
                Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        // The output has the same type as the input (size and element), so the blurred pixels can
        // be copied straight back into the bitmap.
        final Allocation output = Allocation.createTyped(renderScript, input.getType());

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));
        script.setInput(input);
        script.setRadius(radius);
        script.forEach(output);
        output.copyTo(bitmap);
        // The allocations and the script are destroyed on every call, while the shared
        // RenderScript context stays alive for the next transform.
        input.destroy();
        output.destroy();
        script.destroy();
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key is a fixed string followed by the radius.
        messageDigest.update(cacheKeyBytes);
        // The float is written as 4 big-endian bytes, so radius 10f and 10.5f produce different
        // disk cache keys.
        messageDigest.update(java.nio.ByteBuffer.allocate(4).putFloat(radius).array());
    }

    private static final byte[] cacheKeyBytes = "com.example.musicplayer3d.BlurTransformation".getBytes(com.bumptech.glide.load.Key.CHARSET);

    /**
     * Two instances compare equal when their radii are equal; the hash code follows the radius.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof BlurTransformation) && ((BlurTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return 1808059317 + Float.floatToIntBits(radius);
    }
}
