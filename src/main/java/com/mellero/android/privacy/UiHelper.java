/*
 * Screen and app facts that the consent dialog and the About page read: the current display size
 * in pixels, whether the configuration is landscape, and the application's label.
 */
package com.mellero.android.privacy;

import android.content.Context;
import android.content.res.Configuration;

public class UiHelper {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
