/*
 * Five constants for editor interaction states: none, move, rotate-and-scale, and resizing height
 * or width.
 */
package net.meltetro.core.imageedit.enums;

public enum EditorMode {
    NONE,
    MOVE,
    ROTATE_AND_SCALE,
    RESIZE_HEIGHT,
    RESIZE_WIDTH
}
