/*
 * Follows the application's configuration changes while enabled and calls its listener with the
 * new orientation (a Configuration.ORIENTATION_* value) whenever it differs from the last one.
 */
package com.mellero.android.privacy;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

public class OrientationDetector implements ComponentCallbacks {
    private final Context context;
    private final Listener listener;
    private int orientation;

    public OrientationDetector(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void enable() {
        orientation = context.getResources().getConfiguration().orientation;
        context.registerComponentCallbacks(this);
    }

    public void disable() {
        context.unregisterComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            listener.onOrientationChanged(orientation);
        }
    }

    @Override
    public void onLowMemory() {
    }

    public static class Listener {
        public void onOrientationChanged(int orientation) {
        }
    }
}
