package net.meltetro.helper;

import net.meltetro.XunApplication;

/**
 * At density 2.0, dp2px(16) returns 32 and px2dp(32) returns 16.
 */
public class SizeUtil {

    // Unit conversions between dp and px using the screen density
    public static float dp2px(float dp)
    {
        return dp * XunApplication.getInstance().getScreenDensity();
    }

    public static float px2dp(float px)
    {
        return px / XunApplication.getInstance().getScreenDensity();
    }
}
