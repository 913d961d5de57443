/*
 * Splits colour strings into red, green and blue, and classes a colour as light when its weighted
 * brightness, 0.299 R + 0.578 G + 0.114 B, reaches 192. For example, white gives about 252.7,
 * which is light, and grey 128 gives about 126.8, which is not. Color.parseColor throws
 * IllegalArgumentException for a string it cannot read, and any alpha is dropped by the split.
 */
package app.picture.util;

import android.graphics.Color;

public class ColorUtils {

    public static int[] splitRgb(final int color) {
        return new int[]{
                Color.red(color), Color.green(color), Color.blue(color)
        };
    }

    public static int[] parseToRgb(final String hexColorString) {
        return splitRgb(parseColor(hexColorString));
    }

    public static boolean isLightColor(String hexColorString) {
        int[] rgb = parseToRgb(hexColorString);
        return isLightRgb(rgb[0], rgb[1], rgb[2]);
    }

    public static boolean isLightRgb(final float r, final float g, final float b) {
        return r * 0.299 + g * 0.578 + b * 0.114 >= 192;
    }

    public static int parseColor(String colorString) {
        return Color.parseColor(colorString);
    }

}
