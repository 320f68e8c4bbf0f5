package net.meltetro.helper;

import android.view.MotionEvent;

/**
 * Two-finger gesture measures for the image editor.
 */
public class MotionEventUtil {

    /**
     * Distance in pixels between the first two pointers.
     */
    public static float getDelta(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle in degrees of the line from the second pointer to the first.
     */
    public static float getAngle(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
