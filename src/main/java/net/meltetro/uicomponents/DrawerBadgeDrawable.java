/*
 * Draws the standard drawer arrow, then a badge circle at the top right whose size follows the
 * icon bounds. All three paints start transparent, so the badge stays invisible until the colour
 * setters are called. Every setter and setText invalidates the drawable so it redraws.
 */
package net.meltetro.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle icon with a round count badge at its top right: a circle in the background
 * colour with a ring in the green paint colour and the text on it. Transparent colours hide it.
 */
public class DrawerBadgeDrawable extends DrawerArrowDrawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String text = "";

    public DrawerBadgeDrawable(Context context) {
        super(context);
        backgroundPaint.setColor(Color.TRANSPARENT);
        greenPaint.setColor(Color.TRANSPARENT);
        greenPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.TRANSPARENT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        // The arrow is drawn first so the badge paints over it.
        super.draw(canvas);

        Rect bounds = getBounds();
        // The radius is a quarter of the width, so the circle reaches the right and top edges. For
        // example, 48px wide bounds give radius 12 and a centre 12px in from the right and 12px
        // down from the top. The ring is then 2.4px wide and the text 15.6px high.
        float radius = bounds.width() / 4f;
        float cx = bounds.right - radius;
        float cy = bounds.top + radius;
        greenPaint.setStrokeWidth(radius / 5f);
        textPaint.setTextSize(radius * 1.3f);

        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        canvas.drawCircle(cx, cy, radius, greenPaint);
        if (text.length() > 0) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // The CENTER alignment centres the text horizontally on cx. Adding half the measured
            // text height to cy moves the baseline down, which roughly centres the text vertically
            // on the circle.
            canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
        }
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    public void setGreenPaintColor(int color) {
        greenPaint.setColor(color);
        invalidateSelf();
    }

    public void setTextPaint(int color) {
        textPaint.setColor(color);
        invalidateSelf();
    }

    public void setText(String text) {
        // Null is stored as "", so draw can call length() safely, and an empty text draws only the
        // circle.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }
}
