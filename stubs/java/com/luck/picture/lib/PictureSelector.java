// Replacement for PictureSelector 2.x (not served): opens the picker of an activity.
package com.luck.picture.lib;

import android.app.Activity;

public class PictureSelector {
    public final Activity activity;

    public PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity);
    }

    /**
     * The camera is a device: its stand-in takes the newest picture, as the gallery does.
     */
    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(activity);
    }
}
