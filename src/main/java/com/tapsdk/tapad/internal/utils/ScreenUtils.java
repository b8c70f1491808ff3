/*
 * Reads the display size in pixels from the Context's DisplayMetrics.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static int getScreenArea(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width times height; 1080 x 2340 gives 2527200 pixels.
        return metrics.widthPixels * metrics.heightPixels;
    }

    /**
     * Sets rect to the display's bounds in pixels.
     */
    public static boolean getScreenRect(Context context, Rect rect) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        rect.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        // Always true; rect must not be null.
        return true;
    }
}
