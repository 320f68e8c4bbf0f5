/*
 * Holds a single brush stroke width value, set once at construction.
 */
package net.meltetro.core.imageedit.assets;

/**
 * Class of brush size
 */
public class BrushSize {

    private float mSize;

    public BrushSize(float size) {
        this.mSize = size;
    }

    public float getSize() {
        return this.mSize;
    }
}
