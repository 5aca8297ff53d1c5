package app.teldarel.aa21314191872;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measurements for layouts.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return the screen's width in portrait, in pixels: the smaller of its width and height
     */
    public static int getScreenWidth(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // The smaller side is the portrait width in either orientation. A 480 by 320 landscape
        // screen gives 320.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return whether grids fit their column count to the view's width
     */
    public static boolean useAdaptiveColumns(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.use_adaptive_columns);
    }
}
