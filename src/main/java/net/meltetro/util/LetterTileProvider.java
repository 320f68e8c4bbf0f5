package net.meltetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Draws a square tile in a colour with the first letter of a name on it, for contacts without a
 * picture.
 */
public class LetterTileProvider {

    private final Paint textPaint = new Paint();
    private final Rect bounds = new Rect();
    private final float density;

    public LetterTileProvider(Context context, float density) {
        this.density = density;
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    /**
     * A width x height tile filled with color ("#RRGGBB") showing the upper-cased first letter of
     * name.
     */
    public Bitmap getLetterTile(String name, String color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(color));

        String letter = name.trim().isEmpty() ? "" : name.trim().substring(0, 1).toUpperCase();
        textPaint.setTextSize(Math.min(width, height) / 2f);
        textPaint.getTextBounds(letter, 0, letter.length(), bounds);
        canvas.drawText(letter, width / 2f, height / 2f + (bounds.bottom - bounds.top) / 2f - bounds.bottom, textPaint);
        return bitmap;
    }
}
