/*
 * Shows a partly coloured picture, passed in as the Parcelable "picture" extra, with its progress
 * ring, and offers save, share, delete, restart and continue actions. onCreate reads the picture,
 * builds the views, and starts two asynchronous loads: the image through the Fresco pipeline and
 * the share info through the API service. Both results land in fields that the click handlers read
 * later, so share does nothing until shareInfo has arrived, and save or share use whatever bitmap
 * has been copied so far. Delete and restart go through a confirm dialog and a network call. On
 * success they post EventBus events, then either finish or hand off to WorkActivity, which
 * receives only the picture id.
 */
package com.evvania.app.index1;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.evvania.app.R;
import com.evvania.app.WorkActivity;
import com.evvania.app.base.AbsBaseActivity;
import com.evvania.app.entity.Delete;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.Picture;
import com.evvania.app.entity.PictureReset;
import com.evvania.app.entity.ShareInfo;
import com.evvania.app.event.PictureDeleteOK;
import com.evvania.app.event.PictureRestOK;
import com.evvania.app.view.RingProgress;

import app.picture.util.BitmapUtils;
import app.picture.util.ScreenUtils;
import app.picture.util.ShareUtils;
import app.picture.core.dialog.ConfirmDialog;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoingActivity extends AbsBaseActivity implements View.OnClickListener {

    /**
     * Assigned in initViews before loadImage runs, because the pipeline subscriber posts the
     * decoded bitmap to this view.
     */
    private ImageView imageView = null;

    /**
     * Forwarded to WorkActivity as the "picture_id" extra.
     */
    private String pictureId = null;

    /**
     * Key for the share-info, reset and delete API calls.
     */
    private String pictureUid = null;


    /**
     * Latest mutable copy from the image pipeline; null until the first result arrives, and read
     * by save and share.
     */
    private Bitmap bitmap = null;

    /**
     * Null until fetchShareInfo gets a successful envelope; on any failure it stays null and
     * sharing stays disabled.
     */
    private ShareInfo shareInfo = null;

    private Picture picture = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setImmersiveStatusBar(this);
        setContentView(R.layout.activity_doing);
        String imageUrl = null;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra must be present, since its fields are read without a null check.
            picture = intent.getParcelableExtra("picture");
            pictureId = picture.getPId();
            pictureUid = picture.getPuId();
            imageUrl = picture.getPPng();
        }
        initViews(imageUrl);
        // Runs in parallel with the image load, and either may finish first; the share handler
        // copes by attaching the bitmap only at click time.
        fetchShareInfo(pictureUid, picture.getPShareId());
    }

    private void initViews(String imageUrl) {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.save_image).setOnClickListener(this);
        findViewById(R.id.share_image).setOnClickListener(this);
        findViewById(R.id.delete_image).setOnClickListener(this);
        findViewById(R.id.restart_text).setOnClickListener(this);
        findViewById(R.id.continue_text).setOnClickListener(this);
        imageView = findViewById(R.id.image_view);
        imageView.setOnClickListener(this);
        ((RingProgress) findViewById(R.id.progress)).setCurrentProgress(Integer.parseInt(picture.getProgress()));
        // A null or empty URL skips loading, leaving bitmap null and the image view blank.
        if (!TextUtils.isEmpty(imageUrl)) {
            loadImage(imageUrl);
        }
    }

    private void loadImage(String imageUrl) {

        // With progressive rendering, onNewResultImpl can fire more than once as partial scans
        // decode, and each call replaces bitmap.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .build();

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource
                = imagePipeline.fetchDecodedImage(request, this);

        // CallerThreadExecutor runs the callback on the pipeline thread that delivers the result,
        // which is why the view update is posted.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap result) {
                // The pipeline may recycle its bitmap once this returns, so a mutable copy is kept
                // for save and share; null until the first result arrives.
                Bitmap bitmap = result == null ? null : result.copy(Bitmap.Config.ARGB_8888, true);
                DoingActivity.this.bitmap = bitmap;
                // post moves setImageBitmap onto the UI thread that owns the view.
                imageView.post(() -> {
                    imageView.setImageBitmap(bitmap);
                });
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {

            }
        }, CallerThreadExecutor.getInstance());
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View view) {
        // The continue text and the image itself both open the editor; delete and restart act only
        // after the user confirms.
        switch (view.getId()) {
            case R.id.back_image:
                finish();
                break;
            case R.id.save_image:
                saveImage();
                break;
            case R.id.share_image:
                // share info is fetched asynchronously and may not be available yet
                if (shareInfo != null) {
                    // The bitmap is attached at click time, so it is the newest decoded copy, or
                    // null if the image never loaded.
                    shareInfo.setBitmap(bitmap);
                    ShareUtils.showShareDialog(this, findViewById(R.id.rootview), shareInfo);
                }
                break;
            case R.id.delete_image:
                new ConfirmDialog(this, "确定删除吗？", v -> {
                    deletePicture();
                }).show();
                break;
            case R.id.restart_text:
                new ConfirmDialog(this, "确定要从0开始涂色吗？", v -> {
                    resetPicture();
                }).show();
                break;
            case R.id.continue_text:
            case R.id.image_view:
                openWorkActivity();
                break;
        }
    }


    /**
     * When permission is missing, the save happens later in onRequestPermissionsResult once the
     * user answers the request made with code 4096.
     */
    private void saveImage() {
        int checkResult =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4096);
        } else {
            BitmapUtils.saveToGallery(this, bitmap);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only answers the request code used by saveImage; an empty grantResults, as when the
        // request is cancelled, counts as a denial.
        if (requestCode == 4096) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BitmapUtils.saveToGallery(this, bitmap);
            } else {
                showMessage("存储权限已禁止");
            }
        }
    }

    private void fetchShareInfo(String pictureUid, String pictureShareId) {
        // An HTTP error, a null body, an unsuccessful envelope, or a transport failure all leave
        // shareInfo null without telling the user.
        getApiService().getShareInfo(pictureUid, pictureShareId).enqueue(new Callback<JsonData<ShareInfo>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<ShareInfo>> call, @NonNull Response<JsonData<ShareInfo>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        DoingActivity.this.shareInfo = response.body().getData();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<ShareInfo>> call, @NonNull Throwable t) {

            }
        });
    }

    private void resetPicture() {
        getApiService().resetPicture(pictureUid).enqueue(new Callback<JsonData<PictureReset>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<PictureReset>> call, @NonNull Response<JsonData<PictureReset>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().isSuccessful()) {
                            PictureReset pictureReset = response.body().getData();
                            // Posted sticky because WorkActivity, started on the next line, has
                            // not registered yet; a sticky event is delivered to it when it does
                            // register.
                            EventBus.getDefault().postSticky(
                                    new PictureRestOK(pictureReset.getPId(),
                                            pictureReset.getPuId(),
                                            pictureReset.getPPngInit()));
                            // Also finishes this screen, so back does not return to the pre-reset
                            // state.
                            openWorkActivity();
                        } else {
                            showMessage(response.body().getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<PictureReset>> call, @NonNull Throwable t) {
                showMessage("重置失败");
            }
        });
    }


    private void deletePicture() {
        getApiService().deletePicture(pictureUid).enqueue(new Callback<JsonData<Delete>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Delete>> call, @NonNull Response<JsonData<Delete>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().isSuccessful()) {
                            // A plain post reaches only subscribers registered at this moment, and
                            // this screen closes right after.
                            EventBus.getDefault().post(new PictureDeleteOK(response.body().getData()));
                            finish();
                        } else {
                            showMessage(response.body().getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Delete>> call, @NonNull Throwable t) {
                showMessage("删除失败");
            }
        });
    }

    private void openWorkActivity() {
        Intent intent = new Intent(this, WorkActivity.class);
        intent.putExtra("picture_id", pictureId);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so WorkActivity returns to
        // whatever was below it.
        finish();
        // Called after startActivity and finish so that the fade replaces the default transition
        // for this switch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
