package org.dormedex.tateapp.utils;

import android.graphics.Color;

public class ColorTool {

    /**
     * Whether two colours have red, green and blue each within the tolerance; alpha is ignored.
     */
    public boolean closeMatch(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance
                && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int foregroundFor(int background) {
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Scales red, green and blue by the factor (below 1 darkens) and keeps alpha.
     */
    public static int manipulateColour(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }
}
