/*
 * Shows one bitmap scaled to fit the view and stacks user overlays on it: stickers, text items and
 * freehand brush strokes. All overlays sit in one ordered list that is drawn first to last, so
 * later items appear on top. Touch input either extends the current stroke when the drawing tool
 * is active, or picks the topmost overlay under the finger; one finger then moves it, and a second
 * finger rotates and scales it. Each addition or removal reports the new list size to a listener.
 * A bitmap must be set through setupBitmapOnView, resetImage or setCropImage before text or
 * stickers are added, because they are placed relative to the fitted image rectangle.
 */
package net.meltetro.core.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.meltetro.core.imageedit.assets.Text;
import net.meltetro.core.imageedit.enums.EditorMode;
import net.meltetro.core.imageedit.enums.EditorTool;
import net.meltetro.core.imageedit.model.Drawing;
import net.meltetro.core.imageedit.model.EditorSticker;
import net.meltetro.core.imageedit.model.EditorText;
import net.meltetro.helper.MotionEventUtil;

public class ImageEditorView extends View {

    private static final String TAG = ImageEditorView.class.getSimpleName();
    private int mViewWidth;
    private int mViewHeight;
    private Bitmap mImageBitmap;
    /**
     * Overlays in drawing order, holding EditorSticker, EditorText and Drawing instances; its size
     * is the value sent to the history listener.
     */
    private ArrayList<Object> overlayArray = new ArrayList<>();
    /**
     * Overlay hit by the last touch-down; it stays set after the gesture ends, so delete() can
     * remove it.
     */
    private Object selectedObject = null;
    /**
     * Gesture state: MOVE after a hit, ROTATE_AND_SCALE once a second finger lands, and NONE after
     * the last finger lifts.
     */
    private EditorMode selectedMode = EditorMode.NONE;
    /**
     * Finger spread and angle at the previous two-finger event; each scale or rotate step uses the
     * change since then, not since the gesture began.
     */
    private float preDistance = 0;
    private float preAngle = 0;
    private EditorTool mCurrentTool = EditorTool.NONE;
    private Paint mDrawingPaint = new Paint();
    /**
     * Last touch point, used as the start of move deltas and as the control point for brush
     * curves.
     */
    private float mLastX;
    private float mLastY;
    private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Live stroke being drawn; it is copied into the last Drawing on every change, so the stored
     * path is a snapshot.
     */
    private Path mDrawingPath = new Path();
    //当前bitmap位置
    private RectF mImageRect;
    //当前bitmap结果矩阵
    private Matrix mImageMatrix = new Matrix();
    //当前变换矩阵
    private Matrix mTransformMatrix = new Matrix();
    private HistoryListener mHistoryListener;

    public ImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawingPaint();
    }

    public void setHistoryListener(HistoryListener listener) {
        this.mHistoryListener = listener;
    }

    private void initDrawingPaint() {
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setColor(Color.RED);
        mDrawingPaint.setStrokeCap(Paint.Cap.ROUND);
        mDrawingPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawingPaint.setStrokeWidth(5); //default
    }

    public void changeTool(EditorTool tool) {
        this.mCurrentTool = tool;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.i(TAG, "onLayout(...)");
        if (mImageBitmap == null) {
            return;
        }
        // Refits the image on every layout, so a size change recomputes the image rectangle and
        // matrix.
        setupBitmapOnView(mImageBitmap, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(TAG, "onDraw(...)");
        if (mImageBitmap == null || mImageRect == null) {
            return;
        }

        // Clipping to the fitted image rectangle keeps overlays and strokes off the letterboxed
        // margins.
        canvas.clipRect(mImageRect);
        canvas.drawBitmap(mImageBitmap, mImageMatrix, mBitmapPaint);

        drawAll(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // 判断点击点
            if (mCurrentTool == EditorTool.DRAWING) {
                selectedObject = null;
                brushActionDown(event);
            } else {
                // Scans from the end so the topmost overlay wins when several overlap the touch
                // point; Drawing entries are never selected.
                for (int i = overlayArray.size() - 1; i >= 0; i--) {
                    if (overlayArray.get(i) instanceof EditorSticker) {
                        if (((EditorSticker) overlayArray.get(i)).isInside(event)) {
                            selectedObject = overlayArray.get(i);
                            selectedMode = EditorMode.MOVE;
                            break;
                        }
                    } else if (overlayArray.get(i) instanceof EditorText) {
                        if (((EditorText) overlayArray.get(i)).isInside(event)) {
                            selectedObject = overlayArray.get(i);
                            selectedMode = EditorMode.MOVE;
                            break;
                        }
                    }
                }
            }
            // Recorded on every touch-down so the first move delta starts from this point.
            mLastX = event.getX();
            mLastY = event.getY();
        }

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {

            // Only a selected overlay enters two-finger mode; the baseline spread and angle are
            // taken now, so the first scale step starts from zero change.
            if (selectedMode == EditorMode.MOVE) {
                preDistance = MotionEventUtil.getDelta(event);
                preAngle = MotionEventUtil.getAngle(event);
                selectedMode = EditorMode.ROTATE_AND_SCALE;
            }

        }

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (mCurrentTool == EditorTool.DRAWING) {
                brushActionMove(event);
            } else {
                if (selectedMode == EditorMode.MOVE) {
                    handleObjectMove(event);
                } else if (selectedMode == EditorMode.ROTATE_AND_SCALE) {
                    handleObjectScale(event);
                }
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mCurrentTool == EditorTool.DRAWING) {
                brushActionUp();
            }
            // Lifting the last finger ends any gesture, but the selected overlay is kept.
            selectedMode = EditorMode.NONE;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {

            if (selectedMode == EditorMode.ROTATE_AND_SCALE) {
                selectedMode = EditorMode.NONE;
            }

        }

        return true;
    }

    private void handleObjectMove(MotionEvent event) {
        if (selectedObject != null && selectedObject instanceof EditorText) {

            // Text keeps its own position, so the finger delta since the last event is added to
            // it; a move from x=100 to x=112 shifts the text by 12.
            float deltaX = event.getX() - mLastX;
            float deltaY = event.getY() - mLastY;

            float newX = ((EditorText) selectedObject).getX() + deltaX;
            float newY = ((EditorText) selectedObject).getY() + deltaY;

            ((EditorText) selectedObject).setX(newX);
            ((EditorText) selectedObject).setY(newY);

        } else if (selectedObject != null && selectedObject instanceof EditorSticker) {

            ((EditorSticker) selectedObject).actionMove(getDeltaX(event), getDeltaY(event));

        }

        // Updating the last point after each step keeps deltas incremental rather than cumulative.
        mLastX = event.getX();
        mLastY = event.getY();

        invalidate();
    }

    private void handleObjectScale(MotionEvent event) {
        float delta = MotionEventUtil.getDelta(event);
        float newAngle = MotionEventUtil.getAngle(event);

        // For both kinds of overlay the angle change is doubled before it is applied.
        if (selectedObject != null && selectedObject instanceof EditorText) {

            // Text gets the raw change in finger spread relative to half the view width; spreading
            // 54 px more on a 1080 px view gives 54/1080*2 = 0.1.
            float newScale = (delta - preDistance) / mViewWidth * 2;

            ((EditorText) selectedObject).updateScale(newScale);
            ((EditorText) selectedObject).updateAngle((newAngle - preAngle) * 2);

        } else if (selectedObject != null && selectedObject instanceof EditorSticker) {

            // Stickers get a factor around 1 instead: the same 54 px spread yields 1.1, and
            // pinching in by 54 px yields 0.9.
            float newScale = 1 + (delta - preDistance) / mViewWidth * 2;

            ((EditorSticker) selectedObject).updateScale(newScale);
            ((EditorSticker) selectedObject).updateAngle((newAngle - preAngle) * 2);

        }


        // Rebasing to the current spread and angle makes each update relative to the previous
        // event.
        preDistance = delta;
        preAngle = newAngle;

        mLastX = event.getX();
        mLastY = event.getY();

        invalidate();
    }

    /**
     * Draws overlays in list order; after each Drawing entry the live path is drawn again with the
     * current brush paint.
     */
    private void drawAll(Canvas canvas) {
        for (int i = 0; i < overlayArray.size(); i++) {
            if (overlayArray.get(i) instanceof EditorSticker) {
                EditorSticker sticker = (EditorSticker) overlayArray.get(i);
                sticker.draw(canvas);
            } else if (overlayArray.get(i) instanceof EditorText) {
                EditorText text = (EditorText) overlayArray.get(i);
                text.draw(canvas);
            } else if (overlayArray.get(i) instanceof Drawing) {
                Drawing drawing = (Drawing) overlayArray.get(i);
                canvas.drawPath(drawing.getPath(), drawing.getPaint());
                if (mDrawingPath != null && !mDrawingPath.isEmpty())
                    canvas.drawPath(mDrawingPath, mDrawingPaint);
            }
        }
    }

    /**
     * Places new text at the center of the fitted image, so mImageRect must already be set.
     */
    public void addText(Text text) {
        EditorText editorText = new EditorText(text);
        editorText.setX(mImageRect.centerX());
        editorText.setY(mImageRect.centerY());
        overlayArray.add(editorText);
        if (mHistoryListener != null) {
            mHistoryListener.onHistory(overlayArray.size());
        }
        invalidate();
    }

    public void addSticker(Bitmap bitmap) {
        // The sticker receives the fitted image rectangle, so a bitmap must already be set.
        overlayArray.add(new EditorSticker(bitmap, mImageRect));
        if (mHistoryListener != null) {
            mHistoryListener.onHistory(overlayArray.size());
        }
        invalidate();
    }

    /**
     * The stroke is added to the list at touch-down, so even a tap without movement becomes an
     * undoable entry.
     */
    private void brushActionDown(MotionEvent event) {
        Log.i("Drawing", "Brush down");
        mLastX = event.getX();
        mLastY = event.getY();
        mDrawingPath.reset();
        mDrawingPath.moveTo(mLastX, mLastY);
        // Stores a copy of the path, because the next stroke resets mDrawingPath and would
        // otherwise alter this entry.
        overlayArray.add(new Drawing(mDrawingPaint, new Path(mDrawingPath)));
        if (mHistoryListener != null) {
            mHistoryListener.onHistory(overlayArray.size());
        }
        invalidate();
    }

    private void brushActionMove(MotionEvent event) {
        // Curves through the previous point to the midpoint with the new one; last (10,10) and new
        // (20,30) give control (10,10) and end (15,20), which smooths the stroke.
        float midX = (event.getX() + mLastX) / 2;
        float midY = (event.getY() + mLastY) / 2;
        mDrawingPath.quadTo(mLastX, mLastY, midX, midY);
        mLastX = event.getX();
        mLastY = event.getY();
        ((Drawing) overlayArray.get(overlayArray.size() - 1)).setPath(new Path(mDrawingPath));
        invalidate();
    }

    private void brushActionUp() {
        // Closes the gap from the last midpoint to the final touch point.
        mDrawingPath.lineTo(mLastX, mLastY);
        ((Drawing) overlayArray.get(overlayArray.size() - 1)).setPath(new Path(mDrawingPath));
        invalidate();
    }


    private float getDeltaX(MotionEvent event) {
        return event.getX() - mLastX;
    }

    private float getDeltaY(MotionEvent event) {
        return event.getY() - mLastY;
    }

    /**
     * 摆放Bitmap到View中
     */
    public void setupBitmapOnView(Bitmap bitmap, int canvasWidth, int canvasHeight) {
        // Records the view width, which later serves as the scale reference for pinch gestures.
        mViewWidth = canvasWidth;
        mViewHeight = canvasHeight;
        // An existing bitmap takes precedence over the argument here; callers that change the
        // image assign mImageBitmap first.
        if (mImageBitmap == null) {
            mImageBitmap = bitmap;
        }
        if (mImageBitmap == null) {
            return;
        }

        // 目标矩阵，即View区域
        RectF dstRect = new RectF(0, 0, mViewWidth, mViewHeight);
        // 原始bitmap的矩阵
        mImageRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // 将bitmap的矩阵尺寸转化为目标矩阵
        mImageMatrix.reset();
        //关键代码
        mImageMatrix.setRectToRect(mImageRect, dstRect, Matrix.ScaleToFit.CENTER);
        //变换之后的矩阵
        mImageMatrix.mapRect(mImageRect);
        // After mapRect, mImageRect holds the fitted area; a 2000x1000 bitmap in a 1080x1920 view
        // scales by 0.54 to 1080x540, centered with top 690 and bottom 1230.
        mTransformMatrix.set(mImageMatrix);

        setupImage(bitmap, mImageMatrix, mImageRect);
    }

    /**
     * 设置图片和矩阵，绘制到View
     */
    public void setupImage(Bitmap bmp, Matrix transformMatrix, RectF transformedImageRect) {
        // Keeps an already set bitmap; the matrix and rectangle are stored as the given
        // references.
        if (mImageBitmap == null) {
            mImageBitmap = bmp;
        }
        mImageMatrix = transformMatrix;
        mImageRect = transformedImageRect;
        invalidate();
    }

    /**
     * 更换图片，照样可重新绘制
     */
    public void resetImage(@NonNull Bitmap bitmap) {
        // Replaces the image and clears all overlays, then refits it to the current view size.
        mImageBitmap = bitmap;
        mCurrentTool = EditorTool.NONE;
        overlayArray.clear();
        setupBitmapOnView(bitmap, getWidth(), getHeight());
    }

    /**
     * 裁剪设置图片，为了保留已绘制的内容
     */
    public void setCropImage(@NonNull Bitmap bitmap) {
        // Unlike resetImage, overlays are kept, so earlier edits remain on the cropped image.
        mImageBitmap = bitmap;
        mCurrentTool = EditorTool.NONE;
        setupBitmapOnView(bitmap, getWidth(), getHeight());
    }

    /**
     * 返回当前bitmap
     */
    public Bitmap getCurrentBitmap() {
        return mImageBitmap;
    }


    public void undo() {
        if (overlayArray.isEmpty()) {
            return;
        }
        // Removes the most recent entry of any kind; resetting the live path stops a finished
        // stroke from being redrawn.
        overlayArray.remove(overlayArray.size() - 1);
        mDrawingPath.reset();
        mHistoryListener.onHistory(overlayArray.size());
        invalidate();
    }

    public void delete() {
        if (selectedObject != null) {
            // Removes the overlay chosen by the last touch-down.
            overlayArray.remove(selectedObject);
            mHistoryListener.onHistory(overlayArray.size());
            invalidate();
        }
    }

    /**
     * Receives the overlay count after each add, undo or delete.
     */
    public interface HistoryListener {
        void onHistory(int size);
    }
}
