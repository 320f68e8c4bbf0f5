/* Stand-in for com.isseiaoki:simplecropview (not served by Maven Central): only the members this app calls. */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView showing its bitmap fitted to the view with a free crop frame over it: dragging a
 * corner resizes the frame, dragging inside moves it. {@link #rotateImage} turns the bitmap.
 */
public class CropImageView extends ImageView {
    public enum CropMode { FREE }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private static final int NONE = -1, MOVE = 4;

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint overlay = new Paint();
    private final Paint guide = new Paint();
    private final Paint frame = new Paint();
    private final Paint handle = new Paint();
    private float handleSize;
    private float touchPadding;
    private boolean animationEnabled;
    private final RectF crop = new RectF();
    private boolean cropValid;
    private int dragging = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        overlay.setColor(0xBB000000);
        guide.setColor(0xAAFFFFFF);
        guide.setStrokeWidth(density);
        frame.setColor(0xFFFFFFFF);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * density);
        handle.setColor(0xFFFFFFFF);
        handleSize = 14 * density;
        touchPadding = 16 * density;
    }

    public void setOverlayColor(int color) {
        overlay.setColor(color);
        invalidate();
    }

    public void setGuideColor(int color) {
        guide.setColor(color);
        invalidate();
    }

    public void setFrameColor(int color) {
        frame.setColor(color);
        invalidate();
    }

    public void setHandleColor(int color) {
        handle.setColor(color);
        invalidate();
    }

    public void setGuideStrokeWeightInDp(int weightDp) {
        guide.setStrokeWidth(weightDp * density);
        invalidate();
    }

    public void setFrameStrokeWeightInDp(int weightDp) {
        frame.setStrokeWidth(weightDp * density);
        invalidate();
    }

    public void setHandleSizeInDp(int sizeDp) {
        handleSize = sizeDp * density;
        invalidate();
    }

    /** How far outside a corner a touch still grabs it. */
    public void setTouchPaddingInDp(int paddingDp) {
        touchPadding = paddingDp * density;
    }

    /** Whether rotateImage turns the view smoothly into place. */
    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    /** FREE (the only mode here) lets the frame take any width and height. */
    public void setCropMode(CropMode mode) {
        cropValid = false;
        invalidate();
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap source = bitmap();
        if (source == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees.degrees);
        setImageBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true));
        if (animationEnabled) {
            setRotation(-degrees.degrees);
            animate().rotation(0).setDuration(200).start();
        }
    }

    /** The crop frame in the pixels of the (rotated) bitmap; the whole bitmap until the frame is drawn. */
    public RectF getActualCropRect() {
        Bitmap source = bitmap();
        if (source == null) {
            return new RectF();
        }
        if (!cropValid) {
            return new RectF(0, 0, source.getWidth(), source.getHeight());
        }
        RectF r = new RectF(crop);
        r.offset(-getPaddingLeft(), -getPaddingTop());
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapRect(r);
        r.intersect(0, 0, source.getWidth(), source.getHeight());
        return r;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        cropValid = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropValid = false;
    }

    private Bitmap bitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap() == null) {
            return;
        }
        if (!cropValid) {
            crop.set(imageRect());
            cropValid = true;
        }
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, crop.top, overlay);
        canvas.drawRect(0, crop.bottom, w, h, overlay);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, overlay);
        canvas.drawRect(crop.right, crop.top, w, crop.bottom, overlay);
        for (int i = 1; i < 3; i++) {
            float x = crop.left + crop.width() * i / 3, y = crop.top + crop.height() * i / 3;
            canvas.drawLine(x, crop.top, x, crop.bottom, guide);
            canvas.drawLine(crop.left, y, crop.right, y, guide);
        }
        canvas.drawRect(crop, frame);
        if (handleSize > 0) {
            float s = handleSize / 2;
            for (float[] c : corners()) {
                canvas.drawRect(c[0] - s, c[1] - s, c[0] + s, c[1] + s, handle);
            }
        }
    }

    private float[][] corners() {
        return new float[][]{{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap() == null || !cropValid) {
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
                RectF img = imageRect();
                if (dragging == MOVE) {
                    float dx = Math.max(img.left - crop.left, Math.min(img.right - crop.right, x - lastX));
                    float dy = Math.max(img.top - crop.top, Math.min(img.bottom - crop.bottom, y - lastY));
                    crop.offset(dx, dy);
                } else if (dragging != NONE) {
                    resize(dragging, Math.max(img.left, Math.min(img.right, x)), Math.max(img.top, Math.min(img.bottom, y)));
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
        float reach = handleSize / 2 + touchPadding;
        float[][] corners = corners();
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                return i;
            }
        }
        return crop.contains(x, y) ? MOVE : NONE;
    }

    /** Moves the dragged corner; the opposite one stays, and the frame keeps a small minimum size. */
    private void resize(int corner, float x, float y) {
        float min = 32 * density;
        boolean left = corner == 0 || corner == 3, top = corner == 0 || corner == 1;
        if (left) {
            crop.left = Math.min(x, crop.right - min);
        } else {
            crop.right = Math.max(x, crop.left + min);
        }
        if (top) {
            crop.top = Math.min(y, crop.bottom - min);
        } else {
            crop.bottom = Math.max(y, crop.top + min);
        }
    }
}
