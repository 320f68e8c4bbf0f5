/*
 * A plain constant set with no fields or methods, running from INIT and NONE through the filter,
 * adjustment and transform entries to UNDO.
 */
package net.meltetro.core.imageedit.enums;

// Used to define the editor tool
public enum EditorTool {
    INIT, NONE, FILTERS, ADJUST, OVERLAY, STICKERS, FRAMES, TEXT, DRAWING, RADIAL_TILT_SHIFT, LINEAR_TILT_SHIFT, VIGNETTE,
    BRIGHTNESS, CONTRAST, SATURATION, WARMTH, EXPOSURE, SHADOWS, TINT, FADE, TRANSFORM, TRANSFORM_VERTICAL, TRANSFORM_HORIZONTAL, TRANSFORM_STRAIGHTEN, UNDO
}
