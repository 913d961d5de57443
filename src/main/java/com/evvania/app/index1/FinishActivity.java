/*
 * Shows a picture in one of two modes chosen from the "work_done" extra: just after the user
 * completes it, with its URL passed separately, or otherwise from the Picture's own PNG URL. In
 * both modes it offers sharing to four platforms; only the second mode also wires save, reset and
 * delete. onCreate fixes the mode once, and initViews uses that mode to show or hide view groups
 * and attach listeners. The image is loaded through Fresco on create and again on every resume.
 * Each decoded result stores a bitmap copy and asks for share info, which is fetched only while
 * shareInfo is still null. Reset and delete follow a confirm, call and EventBus pattern.
 */
package com.evvania.app.index1;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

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
import com.evvania.app.event.SwitchHomeTab;

import app.picture.util.BitmapUtils;
import app.picture.util.ScreenUtils;
import app.picture.util.ShareUtils;
import app.picture.core.dialog.ConfirmDialog;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FinishActivity extends AbsBaseActivity implements View.OnClickListener {


    /**
     * Shown only in work-done mode.
     */
    private View againText = null;
    private ImageView imageView = null;
    /**
     * Forwarded to WorkActivity as the "picture_id" extra.
     */
    private String pictureId = null;
    /**
     * Key for the share-info, reset and delete API calls.
     */
    private String pictureUid = null;
    private Picture picture = null;
    /**
     * Latest mutable copy from the image pipeline, read by save and attached to shareInfo.
     */
    private Bitmap bitmap = null;

    /**
     * Null until the first successful share-info response; the share buttons pass it on even while
     * it is still null.
     */
    private ShareInfo shareInfo = null;

    /**
     * Kept as a field so onResume can request the same image again.
     */
    private String imageUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setImmersiveStatusBar(this);
        setContentView(R.layout.activity_finish);
        boolean workDone = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false, so a missing extra selects the non-work-done mode.
            workDone = intent.getBooleanExtra("work_done", false);
            picture = intent.getParcelableExtra("picture");
            // The "picture" extra must be present, since its fields are read without a null check.
            pictureId = picture.getPId();
            pictureUid = picture.getPuId();
            if (workDone) {
                imageUrl = intent.getStringExtra("picture_url");
                // Appends a query asking the image host for a 600 by 600 fill resize. It is joined
                // with "?", so the passed URL is assumed to carry no query of its own.
                imageUrl = imageUrl + "?x-oss-process=image/resize,m_fill,h_600,w_600";
            } else {
                imageUrl = picture.getPPng();
            }
        }
        initViews(workDone, imageUrl);
    }

    private void initViews(boolean workDone, String imageUrl) {
        againText = findViewById(R.id.again_text);
        // The again button and the action_texts group are mutually exclusive: work-done mode shows
        // again_text and hides action_texts, and the other mode does the reverse.
        againText.setVisibility(workDone ? View.VISIBLE : View.GONE);
        againText.setOnClickListener(this);
        findViewById(R.id.action_texts).setVisibility(workDone ? View.GONE : View.VISIBLE);
        imageView = findViewById(R.id.image_view);
        findViewById(R.id.back_image).setOnClickListener(this);
        // Refresh, save and delete get listeners only outside work-done mode, so in work-done mode
        // those views ignore taps.
        if (workDone) {
            ScreenUtils.showResourceImage(findViewById(R.id.finish_gif), R.drawable.finish);
        } else {
            findViewById(R.id.refresh_image).setOnClickListener(this);
            findViewById(R.id.save_image).setOnClickListener(this);
            findViewById(R.id.delete_image).setOnClickListener(this);
        }
        // The four share buttons are wired in both modes.
        findViewById(R.id.weixin_text).setOnClickListener(this);
        findViewById(R.id.pengyou_text).setOnClickListener(this);
        findViewById(R.id.weibo_text).setOnClickListener(this);
        findViewById(R.id.qq_text).setOnClickListener(this);

        loadImage(imageUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the image is requested twice on first start
        // and again on every return to this screen.
        loadImage(imageUrl);
    }

    private void loadImage(String imageUrl) {

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .build();

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource
                = imagePipeline.fetchDecodedImage(request, this);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap result) {
                // The pipeline may recycle its bitmap once this returns, so a mutable copy is kept
                // for save and share.
                Bitmap bitmap = result == null ? null : result.copy(Bitmap.Config.ARGB_8888, true);
                FinishActivity.this.bitmap = bitmap;
                // The callback runs on a pipeline thread, so the view update is posted to the UI
                // thread.
                imageView.post(() -> {
                    imageView.setImageBitmap(bitmap);
                });

                // Fetching share info is tied to an image result so that a bitmap exists to
                // attach; the early return in fetchShareInfo stops repeat requests once shareInfo
                // is set.
                fetchShareInfo(pictureUid, picture.getPShareId());
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {

            }
        }, CallerThreadExecutor.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.again_text:
                // Closes this screen first, then tells any registered subscriber to switch the
                // home tab.
                finish();
                EventBus.getDefault().post(new SwitchHomeTab());
                break;
            case R.id.weixin_text:
                // Each platform button passes the same shareInfo and differs only in the platform
                // name constant.
                ShareUtils.shareTo(shareInfo, Wechat.NAME);
                break;
            case R.id.pengyou_text:
                ShareUtils.shareTo(shareInfo, WechatMoments.NAME);
                break;
            case R.id.weibo_text:
                ShareUtils.shareTo(shareInfo, SinaWeibo.NAME);
                break;
            case R.id.qq_text:
                ShareUtils.shareTo(shareInfo, QQ.NAME);
                break;
            case R.id.back_image:
                finish();
                break;
            case R.id.save_image:
                saveImage();
                break;
            case R.id.refresh_image:
                new ConfirmDialog(this, "确定要从0开始涂色吗？", v -> {
                    resetPicture();
                }).show();
                break;
            case R.id.delete_image:
                new ConfirmDialog(this, "确定删除？", v -> {
                    deletePicture();
                }).show();
                break;
        }
    }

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

        // Until the first response arrives, each new image result can still start another request,
        // because shareInfo is set only in onResponse.
        if (shareInfo != null) return;

        getApiService().getShareInfo(pictureUid, pictureShareId).enqueue(new Callback<JsonData<ShareInfo>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<ShareInfo>> call, @NonNull Response<JsonData<ShareInfo>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        FinishActivity.this.shareInfo = response.body().getData();
                        // The bitmap attached is whichever copy exists when the response arrives;
                        // later reloads never update it, because of the early return above.
                        FinishActivity.this.shareInfo.setBitmap(bitmap);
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
                            // Posted sticky so that WorkActivity, started next and not yet
                            // registered, still receives the reset data when it registers.
                            EventBus.getDefault().postSticky(
                                    new PictureRestOK(pictureReset.getPId(),
                                            pictureReset.getPuId(),
                                            pictureReset.getPPngInit()));
                            openWorkActivity();
                        } else {
                            showMessage(response.body().getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<PictureReset>> call, @NonNull Throwable t) {
                // Shown only on transport failure; an HTTP error or a null body passes silently.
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
                            // A plain post reaches only current subscribers before this screen
                            // finishes.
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
        // Finishing removes this screen from the back stack; the fade set on the next line then
        // replaces the default transition.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
