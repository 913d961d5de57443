// Replacement for PictureSelector 2.x (not served): one picked picture.
package com.luck.picture.lib.entity;

public class LocalMedia {
    public String compressPath;

    public String getCompressPath() {
        return compressPath;
    }
}
