package com.pelmero.myapp;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    // The screen's width in pixels in its base (portrait) orientation: its smaller side.
    public static int getBaseScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Independent of rotation: 1080 x 1920 and 1920 x 1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // True when the display is wider than its base width, as in landscape.
    public static boolean isAdaptiveLayout(Context context) {
        // A square display is never adaptive, as its width equals the base width.
        return context.getResources().getDisplayMetrics().widthPixels > getBaseScreenWidth(context);
    }
}
