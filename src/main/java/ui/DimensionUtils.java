package ui;

import android.content.res.Resources;

/**
 * Converts between density-independent pixels and screen pixels.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * Pixels for the given dp on this screen's density, rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        // Example: 3 dp at density 2.625 is 7.875, which rounds to 8 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
