/*
 * Converts density-independent pixels to pixels for the system display, scaling by densityDpi over
 * DisplayMetrics.DENSITY_DEFAULT (160): 10 dp at 480 dpi gives 30 px.
 */
package ca.lantebex.way.whereareyou.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtils {

    public static float dpToPx(float dp) {
        // Convert density-independent pixels to screen pixels
        float defaultDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * (metrics.densityDpi / defaultDensityDpi);
    }
}
