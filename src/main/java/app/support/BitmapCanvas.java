package app.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A canvas that draws into a mutable bitmap and hands that bitmap back.
 */
public class BitmapCanvas extends Canvas {
    private final Bitmap bitmap;

    public BitmapCanvas(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
