// Replacement for PictureSelector 2.x (not served).
package com.luck.picture.lib.tools;

public class MediaUtils {
    /**
     * More than three times as tall as wide.
     */
    public static boolean isLongImg(int width, int height) {
        return width > 0 && height > width * 3;
    }
}
