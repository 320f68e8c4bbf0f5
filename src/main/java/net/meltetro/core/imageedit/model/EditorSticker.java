package net.meltetro.core.imageedit.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A bitmap placed on the image. It starts in the centre of the image rect, at most half the
 * rect's width and height; actionMove shifts it, updateScale multiplies its size and updateAngle
 * turns it by the given degrees.
 */
public class EditorSticker {

    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float scale;
    private float angle = 0;

    public EditorSticker(Bitmap bitmap, RectF imageRect) {
        this.bitmap = bitmap;
        this.centerX = imageRect.centerX();
        this.centerY = imageRect.centerY();
        this.scale = Math.min(1f, Math.min(imageRect.width() / 2 / bitmap.getWidth(), imageRect.height() / 2 / bitmap.getHeight()));
    }

    public void actionMove(float deltaX, float deltaY) {
        centerX += deltaX;
        centerY += deltaY;
    }

    public void updateScale(float factor) {
        scale *= factor;
    }

    public void updateAngle(float deltaAngle) {
        angle += deltaAngle;
    }

    private Matrix getMatrix() {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        matrix.postTranslate(centerX, centerY);
        return matrix;
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, getMatrix(), paint);
    }

    /**
     * Maps the touch point back into the bitmap's own coordinates and tests it against the bitmap.
     */
    public boolean isInside(MotionEvent event) {
        Matrix inverse = new Matrix();
        if (!getMatrix().invert(inverse)) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= bitmap.getWidth() && point[1] >= 0 && point[1] <= bitmap.getHeight();
    }
}
