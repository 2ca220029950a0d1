/*
 * Helps choose a layout: it tests the screen's size class and converts a fixed handset width from
 * dp to pixels.
 */
package com.ralrera.mohmad;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Screen size queries for choosing layouts on handsets and larger screens.
 */
final class ScreenUtils {
    /** Width in dp of a normal handset-sized screen. */
    private static final float HANDSET_WIDTH_DP = 360.0f;

    /**
     * Returns true when the screen size class is large or xlarge.
     */
    static boolean isLargeScreen(Context context) {
        // The mask separates the size bits from the other screenLayout flags. Size values are
        // ordered small, normal, large, xlarge, so the test below matches large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the width in pixels of a normal handset-sized screen on this display.
     */
    static int getHandsetWidth(Context context) {
        // Scales by density: at a density of 2.0, 360 dp becomes 720 pixels, and the cast drops
        // any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HANDSET_WIDTH_DP,
                context.getResources().getDisplayMetrics());
    }
}
