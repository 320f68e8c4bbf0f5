package net.meltetro.core.imageedit.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import net.meltetro.core.imageedit.assets.Text;

/**
 * A text placed on the image, centred on (x, y). The scale grows by the amounts given to
 * updateScale and the rotation, in degrees, by those given to updateAngle.
 */
public class EditorText {

    private static final float BASE_TEXT_SIZE = 60;
    private static final float MIN_SCALE = 0.2f;

    private Text text;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x = 0;
    private float y = 0;
    private float scale = 1;
    private float angle = 0;

    public EditorText(Text text) {
        this.text = text;
        paint.setColor(text.getColor());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(BASE_TEXT_SIZE);
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public void updateScale(float deltaScale) {
        scale = Math.max(MIN_SCALE, scale + deltaScale);
        paint.setTextSize(BASE_TEXT_SIZE * scale);
    }

    public void updateAngle(float deltaAngle) {
        angle += deltaAngle;
    }

    public void draw(Canvas canvas) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        canvas.save();
        canvas.rotate(angle, x, y);
        // Baseline shifted so the text's middle sits on y.
        canvas.drawText(text.getText(), x, y - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
        canvas.restore();
    }

    /**
     * Turns the touch point back by the text's rotation and tests it against the unrotated text
     * box.
     */
    public boolean isInside(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        Matrix unrotate = new Matrix();
        unrotate.setRotate(-angle, x, y);
        unrotate.mapPoints(point);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float halfWidth = paint.measureText(text.getText()) / 2;
        float halfHeight = (fontMetrics.descent - fontMetrics.ascent) / 2;
        RectF box = new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        return box.contains(point[0], point[1]);
    }
}
