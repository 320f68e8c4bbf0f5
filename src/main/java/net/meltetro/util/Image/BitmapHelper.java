package net.meltetro.util.Image;

import android.graphics.Bitmap;

public class BitmapHelper {

    /**
     * Scales the bitmap so its longer side is maxSize pixels, keeping the aspect ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, (int) (width / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, (int) (height * ratio));
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
