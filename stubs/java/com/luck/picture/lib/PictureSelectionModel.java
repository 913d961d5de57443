// Replacement for PictureSelector 2.x (not served): forResult takes the newest image of the device's Pictures
// folder, crops it to the aspect ratio asked, writes it as JPEG at the quality asked into the app's
// cache and hands it over as one LocalMedia.
package com.luck.picture.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectionModel {
    public final Activity activity;
    public boolean enableCrop;
    public int aspectX = 1;
    public int aspectY = 1;
    public int quality = 90;

    public PictureSelectionModel(Activity activity) {
        this.activity = activity;
    }

    public PictureSelectionModel loadImageEngine(ImageEngine engine) {
        return this;
    }

    /**
     * Here this and the span, return-empty, orientation, selection-mode, direct-return, sync,
     * free-style crop and minimum-size options are ignored, unlike PictureSelector, which applies
     * them to its screens.
     */
    public PictureSelectionModel maxSelectNum(int num) {
        return this;
    }

    public PictureSelectionModel minSelectNum(int num) {
        return this;
    }

    public PictureSelectionModel imageSpanCount(int count) {
        return this;
    }

    public PictureSelectionModel isReturnEmpty(boolean returnEmpty) {
        return this;
    }

    public PictureSelectionModel setRequestedOrientation(int orientation) {
        return this;
    }

    public PictureSelectionModel selectionMode(int mode) {
        return this;
    }

    public PictureSelectionModel isSingleDirectReturn(boolean directReturn) {
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
        return this;
    }

    /**
     * The picked picture is always written compressed.
     */
    public PictureSelectionModel compress(boolean compress) {
        return this;
    }

    public PictureSelectionModel synOrAsy(boolean sync) {
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean freeStyle) {
        return this;
    }

    public PictureSelectionModel cutOutQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int kb) {
        return this;
    }

    /**
     * The listener is called at once on the caller's thread and no screen is shown, unlike
     * PictureSelector, which answers after the user picks in its own activity.
     */
    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        List<LocalMedia> result = new ArrayList<>();
        File newest = null;
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        Bitmap bitmap = newest == null ? null : BitmapFactory.decodeFile(newest.getAbsolutePath());
        if (bitmap != null) {
            if (enableCrop) {
                int w = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY);
                int h = w * aspectY / aspectX;
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            }
            File out = new File(activity.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                LocalMedia media = new LocalMedia();
                media.compressPath = out.getAbsolutePath();
                result.add(media);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        listener.onResult(result);
    }
}
