package com.evnevo.kumpulandoaharianlengkap;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The physical size of the display.
 */
public class ScreenUtils {
    /**
     * Whether the display is large or larger.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits. LARGE and XLARGE count as a tablet; UNDEFINED does
        // not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Follows the current orientation, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
