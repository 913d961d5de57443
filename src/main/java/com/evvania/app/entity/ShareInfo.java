/*
 * Lombok data holder for sharing: title, content and url strings plus an Android Bitmap.
 */
package com.evvania.app.entity;

import android.graphics.Bitmap;

import lombok.Data;

@Data
public class ShareInfo {

    public String title;
    public String content;
    public String url;
    public Bitmap bitmap;

    public boolean canEqual(Object o) {
        return o instanceof ShareInfo;
    }

}
