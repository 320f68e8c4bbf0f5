/* Stand-in for ja.burhanrashid52:photoeditor (not served by Maven Central): only the members this app calls. */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds texts, images and brush strokes to a {@link PhotoEditorView}; added texts and images can be
 * dragged (and pinched), undo removes the latest edit, and the canvas can be saved as a bitmap or a PNG file.
 */
public class PhotoEditor implements BrushDrawingView.StrokeListener {
    private static final Object STROKE = new Object();

    private final Context context;
    private final PhotoEditorView parentView;
    private final boolean pinchTextScalable;
    private final List<View> addedViews = new ArrayList<>();
    /** Added views and STROKE markers, oldest first, for undo. */
    private final List<Object> history = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPhotoEditorListener listener;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        parentView = builder.parentView;
        pinchTextScalable = builder.pinchTextScalable;
        parentView.brush.listener = this;
    }

    public interface OnSaveListener {
        void onSuccess(@NonNull String imagePath);

        void onFailure(@NonNull Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        private boolean pinchTextScalable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.parentView = photoEditorView;
        }

        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            this.pinchTextScalable = pinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        this.listener = listener;
    }

    public PhotoEditorView getParentView() {
        return parentView;
    }

    public List<View> getAddedViews() {
        return addedViews;
    }

    /** The edits on the canvas: the added texts and images, plus the brush layer when it holds strokes. */
    public List<View> getChildViews() {
        List<View> views = new ArrayList<>(addedViews);
        if (parentView.brush.hasStrokes()) {
            views.add(parentView.brush);
        }
        return views;
    }

    public void addText(String text, int colorCode, int rotation) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(colorCode);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        textView.setShadowLayer(4, 0, 0, Color.BLACK);
        addView(textView, rotation, ViewType.TEXT, pinchTextScalable);
    }

    public void addImage(Bitmap bitmap, int rotation) {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        addView(imageView, rotation, ViewType.IMAGE, true);
    }

    /** Changes an added text; rootView is the view given to onEditTextChangeListener. */
    public void editText(View rootView, String text, int colorCode) {
        if (rootView instanceof TextView && addedViews.contains(rootView)) {
            ((TextView) rootView).setText(text);
            ((TextView) rootView).setTextColor(colorCode);
        }
    }

    /**
     * Views go onto the canvas bare, with no border or close button; in the library each added
     * text or image sits in an inflated frame whose close button removes it.
     */
    private void addView(View view, int rotation, ViewType type, boolean scalable) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setRotation(rotation);
        view.setOnTouchListener(new MoveListener(type, scalable));
        parentView.addView(view, params);
        addedViews.add(view);
        history.add(view);
        if (listener != null) {
            listener.onAddViewListener(type, history.size());
        }
    }

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        parentView.brush.setDrawing(brushDrawingMode);
        if (brushDrawingMode) {
            parentView.brush.bringToFront();
        }
    }

    public void setBrushSize(float size) {
        parentView.brush.setSize(size);
    }

    /** Brush opacity in percent (0 to 100). */
    public void setOpacity(int opacity) {
        parentView.brush.setOpacityPercent(opacity);
    }

    public void setBrushColor(int color) {
        parentView.brush.setColor(color);
    }

    @Override
    public void onStrokeStart() {
        if (listener != null) {
            listener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    @Override
    public void onStrokeEnd() {
        history.add(STROKE);
        if (listener != null) {
            listener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
            listener.onAddViewListener(ViewType.BRUSH_DRAWING, history.size());
        }
    }

    /** Removes the latest text, image or stroke. */
    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        Object last = history.remove(history.size() - 1);
        ViewType type;
        if (last == STROKE) {
            parentView.brush.removeLastStroke();
            type = ViewType.BRUSH_DRAWING;
        } else {
            View view = (View) last;
            parentView.removeView(view);
            addedViews.remove(view);
            type = view instanceof TextView ? ViewType.TEXT : ViewType.IMAGE;
        }
        if (listener != null) {
            listener.onRemoveViewListener(history.size());
            listener.onRemoveViewListener(type, history.size());
        }
    }

    private void clearAllViews() {
        for (View view : addedViews) {
            parentView.removeView(view);
        }
        addedViews.clear();
        history.clear();
        parentView.brush.clear();
    }

    /** Draws the canvas as it is shown (whether or not it is visible). Call on the main thread. */
    private Bitmap draw(SaveSettings settings) {
        Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!settings.transparencyEnabled) {
            canvas.drawColor(Color.WHITE);
        }
        parentView.draw(canvas);
        if (settings.clearViewsEnabled) {
            clearAllViews();
        }
        return bitmap;
    }

    public void saveAsBitmap(OnSaveBitmap onSaveBitmap) {
        saveAsBitmap(new SaveSettings.Builder().build(), onSaveBitmap);
    }

    public void saveAsBitmap(SaveSettings saveSettings, OnSaveBitmap onSaveBitmap) {
        Bitmap bitmap;
        try {
            bitmap = draw(saveSettings);
        } catch (Exception e) {
            onSaveBitmap.onFailure(e);
            return;
        }
        // The bitmap is handed over on the calling thread before this method returns; the library
        // builds it in a background task and calls back later.
        onSaveBitmap.onBitmapReady(bitmap);
    }

    /** Draws the canvas, writes it as PNG to imagePath off the main thread, and reports on the main thread. */
    public void saveAsFile(final String imagePath, SaveSettings saveSettings, final OnSaveListener onSaveListener) {
        final Bitmap bitmap;
        try {
            bitmap = draw(saveSettings);
        } catch (Exception e) {
            onSaveListener.onFailure(e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = new FileOutputStream(imagePath, false);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSaveListener.onSuccess(imagePath);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSaveListener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** Drags an added view with one finger, scales it with two (when scalable), and reports taps on texts. */
    private class MoveListener implements View.OnTouchListener {
        private final ViewType type;
        private final boolean scalable;
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private float downX, downY, lastX, lastY, startSpan, startScale;
        private boolean moved, regrip;

        MoveListener(ViewType type, boolean scalable) {
            this.type = type;
            this.scalable = scalable;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getRawX(), y = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    downX = lastX = x;
                    downY = lastY = y;
                    moved = false;
                    regrip = false;
                    view.bringToFront();
                    if (listener != null) {
                        listener.onStartViewChangeListener(type);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (scalable && event.getPointerCount() == 2) {
                        startSpan = span(event);
                        startScale = view.getScaleX();
                        moved = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (scalable && event.getPointerCount() >= 2 && startSpan > 0) {
                        float scale = Math.max(0.2f, Math.min(10f, startScale * span(event) / startSpan));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    } else if (event.getPointerCount() == 1) {
                        if (regrip) {
                            lastX = x;
                            lastY = y;
                            regrip = false;
                        }
                        view.setTranslationX(view.getTranslationX() + x - lastX);
                        view.setTranslationY(view.getTranslationY() + y - lastY);
                        if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                            moved = true;
                        }
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    startSpan = 0;
                    // the finger left on screen continues the drag from where it is
                    regrip = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startSpan = 0;
                    if (listener != null) {
                        listener.onStopViewChangeListener(type);
                        if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP && view instanceof TextView) {
                            TextView textView = (TextView) view;
                            // Passes the TextView itself as rootView, and editText above accepts
                            // only a TextView; the library passes the inflated frame around the
                            // text and looks the text up inside it.
                            listener.onEditTextChangeListener(textView, textView.getText().toString(), textView.getCurrentTextColor());
                        }
                    }
                    return true;
                default:
                    return true;
            }
        }

        private float span(MotionEvent event) {
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
    }
}
