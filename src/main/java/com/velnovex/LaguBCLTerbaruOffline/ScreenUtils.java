package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts.
 */
public class ScreenUtils {
    /**
     * The width in pixels that a layout's minimum of columns is made for: the screen's narrower
     * side, which is its width in portrait.
     */
    public static int getIdealWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side, so the result does not change on rotation: a 1080x1920 screen gives
        // 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean hasIdealWidth(Context context) {
        // False only when the metrics report a zero or negative width or height.
        return getIdealWidth(context) > 0;
    }
}
