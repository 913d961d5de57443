// Replacement for PictureSelector 2.x (not served).
package com.luck.picture.lib.config;

public class PictureConfig {
    public static final int SINGLE = 1;
}
