package net.meltetro.core.imageedit.model;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One brush stroke: the path drawn so far and the paint it is drawn with.
 */
public class Drawing {

    private Paint paint;
    private Path path;

    public Drawing(Paint paint, Path path) {
        this.paint = paint;
        this.path = path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
