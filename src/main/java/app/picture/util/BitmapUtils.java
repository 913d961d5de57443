/*
 * Bitmap helpers that stamp a watermark into a bitmap corner, decode files downsampled toward a
 * 1080-pixel width, decode resources, and write PNG files under the app's save directory.
 * saveToGallery chains them in order. It stamps the watermark resource into the caller's bitmap,
 * saves it under "store" with a millisecond name, inserts it into MediaStore, broadcasts a media
 * scan, and then shows a success or failure message through the activity.
 */
package app.picture.util;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.AbsBaseActivity;

import app.picture.AppUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Draws into dst itself, so dst must be a mutable bitmap, as Canvas requires. A zero width or
     * height throws. With left false, offsetLeft works as the margin from the right edge. For
     * example, dst 1000x800 with a 200x50 watermark and offsets 10 and 10 puts the mark at x 790,
     * y 740.
     */
    public static void drawWatermark(Bitmap dst, Bitmap watermark, int offsetLeft, int offsetBottom, boolean left) {
        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();
        if (dstWidth == 0 || dstHeight == 0) {
            throw new RuntimeException("width or height: 0");
        }

        int watermarkWidth = watermark.getWidth();
        int watermarkHeight = watermark.getHeight();

        float percent = 1F;
        float x = watermarkWidth * percent;
        float y = watermarkHeight * percent;
        watermarkWidth = (int) x;
        watermarkHeight = (int) y;
        Bitmap watermarkScale = Bitmap.createScaledBitmap(watermark, watermarkWidth, watermarkHeight, true);

        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (left) {
            canvas.drawBitmap(watermarkScale, offsetLeft, dstHeight - watermarkHeight - offsetBottom, paint);
        } else {
            canvas.drawBitmap(watermarkScale, dstWidth - offsetLeft - watermarkWidth,
                    dstHeight - watermarkHeight - offsetBottom, paint);
        }
        recycle(watermarkScale);
    }

    /**
     * A null path returns null. The first pass only reads the size. The sample size is the
     * whole-number ratio of width to 1080: for example, 2500 pixels gives 2, and 1000 pixels keeps
     * 1. If the file cannot be opened, the stack trace is printed and null is returned.
     */
    public static Bitmap decodeFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        int widthOrg = opts.outWidth;
        int target = 1080;
        if (widthOrg > target) {
            opts.inSampleSize = widthOrg / target;
        } else {
            opts.inSampleSize = 1;
        }
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inDither = false;
        FileInputStream is = null;
        Bitmap bm = null;
        try {
            is = new FileInputStream(filePath);
            FileDescriptor fd = is.getFD();
            bm = BitmapFactory.decodeFileDescriptor(fd, null, opts);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    public static Bitmap decodeResource(Resources resources, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        return BitmapFactory.decodeResource(resources, id, opts);
    }

    /**
     * Returns null when the folder under the save directory cannot be created, or when the write
     * throws. An existing file with the same name is overwritten. The PNG format is lossless, so
     * the quality value 100 has no effect.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String storeDir, String fileName) {
        try {
            File file = null;
            File pictureDir = new File(AppUtils.getSaveDir(TsApplication.getInstance()), storeDir);
            boolean isSuccess = pictureDir.exists();
            if (!isSuccess) {
                isSuccess = pictureDir.mkdirs();
            }
            if (isSuccess) {
                file = new File(pictureDir, fileName);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stamps the watermark 10 pixels from the right and bottom edges of the caller's bitmap, which
     * changes that bitmap permanently.
     */
    public static void saveToGallery(AbsBaseActivity activity, Bitmap bitmap) {
        Bitmap watermark = decodeResource(activity.getResources(),R.drawable.watermark);
        drawWatermark(bitmap,watermark,10,10,false);

        long timestamp = System.currentTimeMillis();
        String fileName = timestamp + ".png";
        File file = saveBitmapToFile(bitmap, "store", fileName);
        if (file != null) {
            // 其次把文件插入到系统图库
            try {
                // The image is inserted with the title "tuse" plus the file name. A
                // FileNotFoundException here is only logged, and the code still goes on to the
                // scan broadcast and the success message.
                MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        file.getAbsolutePath(), "tuse" + fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 最后通知图库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            activity.sendBroadcast(intent);
            activity.showMessage("保存成功");
        } else {
            activity.showMessage("保存失败");
        }
    }

    /**
     * Does nothing for a null or already recycled bitmap, so calling it twice on the same bitmap
     * causes no error.
     */
    public static void recycle(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }
}
