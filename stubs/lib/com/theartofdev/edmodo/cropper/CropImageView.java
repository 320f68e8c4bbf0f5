/* Stand-in for com.theartofdev.edmodo:android-image-cropper (not served by Maven Central): only the members this app calls. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view with a crop window over it. Dragging inside the window moves
 * it; dragging one of its corners resizes it. {@link #getCroppedImage()} cuts the window out of
 * the bitmap.
 */
public class CropImageView extends ImageView {
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }

    private static final int NONE = -1, MOVE = 4;

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final Paint guide = new Paint();
    private final RectF crop = new RectF();
    private boolean cropValid;
    private boolean fixAspectRatio;
    private int dragging = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(0xAA000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
        guide.setColor(0x88FFFFFF);
        guide.setStrokeWidth(density);
    }

    void setFixAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        cropValid = false;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        cropValid = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropValid = false;
    }

    /** Where the bitmap is drawn, in view coordinates. */
    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    private void resetCrop() {
        RectF img = imageRect();
        crop.set(img);
        if (fixAspectRatio) {
            float side = Math.min(img.width(), img.height());
            crop.set(img.centerX() - side / 2, img.centerY() - side / 2, img.centerX() + side / 2, img.centerY() + side / 2);
        }
        cropValid = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        if (!cropValid) {
            resetCrop();
        }
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, crop.top, shade);
        canvas.drawRect(0, crop.bottom, w, h, shade);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, w, crop.bottom, shade);
        for (int i = 1; i < 3; i++) {
            float x = crop.left + crop.width() * i / 3, y = crop.top + crop.height() * i / 3;
            canvas.drawLine(x, crop.top, x, crop.bottom, guide);
            canvas.drawLine(crop.left, y, crop.right, y, guide);
        }
        canvas.drawRect(crop, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null || !cropValid) {
            return super.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = hit(x, y);
                lastX = x;
                lastY = y;
                if (dragging != NONE) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    move(x - lastX, y - lastY);
                } else if (dragging != NONE) {
                    resize(dragging, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return true;
        }
    }

    /** 0..3 for the corners left-top, right-top, right-bottom, left-bottom; MOVE inside; NONE outside. */
    private int hit(float x, float y) {
        float reach = 24 * density;
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                return i;
            }
        }
        return crop.contains(x, y) ? MOVE : NONE;
    }

    private void move(float dx, float dy) {
        RectF img = imageRect();
        dx = Math.max(img.left - crop.left, Math.min(img.right - crop.right, dx));
        dy = Math.max(img.top - crop.top, Math.min(img.bottom - crop.bottom, dy));
        crop.offset(dx, dy);
    }

    /** Moves the dragged corner while the opposite corner stays put. */
    private void resize(int corner, float x, float y) {
        RectF img = imageRect();
        float min = 32 * density;
        boolean left = corner == 0 || corner == 3, top = corner == 0 || corner == 1;
        float anchorX = left ? crop.right : crop.left, anchorY = top ? crop.bottom : crop.top;
        x = Math.max(img.left, Math.min(img.right, x));
        y = Math.max(img.top, Math.min(img.bottom, y));
        float w = Math.max(min, left ? anchorX - x : x - anchorX);
        float h = Math.max(min, top ? anchorY - y : y - anchorY);
        if (fixAspectRatio) {
            float roomX = left ? anchorX - img.left : img.right - anchorX;
            float roomY = top ? anchorY - img.top : img.bottom - anchorY;
            w = h = Math.min(Math.max(w, h), Math.min(roomX, roomY));
        }
        crop.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY, left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }

    /** The part of the bitmap under the crop window (the whole bitmap before the view is drawn). */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) d).getBitmap();
        if (!cropValid) {
            return source;
        }
        RectF r = new RectF(crop);
        r.offset(-getPaddingLeft(), -getPaddingTop());
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapRect(r);
        int left = Math.max(0, Math.round(r.left)), top = Math.max(0, Math.round(r.top));
        int right = Math.min(source.getWidth(), Math.round(r.right)), bottom = Math.min(source.getHeight(), Math.round(r.bottom));
        if (right - left < 1 || bottom - top < 1) {
            return source;
        }
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }
}
