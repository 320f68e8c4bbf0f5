/* Stand-in for ja.burhanrashid52:photoeditor (not served by Maven Central): only the members this app calls. */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Free-hand strokes over the source image, drawn with the finger while drawing mode is on. */
class BrushDrawingView extends View {
    interface StrokeListener {
        void onStrokeStart();

        void onStrokeEnd();
    }

    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path current;
    private float lastX, lastY;
    private boolean drawing;
    StrokeListener listener;

    BrushDrawingView(Context context) {
        super(context);
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeJoin(Paint.Join.ROUND);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setColor(Color.BLACK);
        brush.setStrokeWidth(25);
    }

    void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    void setSize(float size) {
        brush.setStrokeWidth(size);
    }

    /** Keeps the current alpha. */
    void setColor(int color) {
        int alpha = brush.getAlpha();
        brush.setColor(color);
        brush.setAlpha(alpha);
    }

    void setOpacityPercent(int opacity) {
        brush.setAlpha(Math.max(0, Math.min(255, opacity * 255 / 100)));
    }

    boolean hasStrokes() {
        return !paths.isEmpty();
    }

    boolean removeLastStroke() {
        if (paths.isEmpty()) {
            return false;
        }
        paths.remove(paths.size() - 1);
        paints.remove(paints.size() - 1);
        invalidate();
        return true;
    }

    void clear() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        if (current != null) {
            canvas.drawPath(current, brush);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawing) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                current = new Path();
                current.moveTo(x, y);
                lastX = x;
                lastY = y;
                if (listener != null) {
                    listener.onStrokeStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Every move extends the stroke, however small; the library skips a move that
                    // shifts less than 4 pixels on both axes.
                    current.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.lineTo(x, y);
                    paths.add(current);
                    paints.add(new Paint(brush));
                    current = null;
                    if (listener != null) {
                        listener.onStrokeEnd();
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
