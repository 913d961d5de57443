/*
 * Runs a paint-by-number screen: it fetches a picture's detail, decodes its line-art bitmap
 * through Fresco, and splits the picture's steps into finished ones, which are painted in their
 * colors, and unfinished ones, which become a bar of selectable step views. A tap on the image is
 * mapped to bitmap pixels and handed to the native fillColor together with pendingPoints, the seed
 * points of the current step. A hit marks that point's Id done, raises the progress ring and, once
 * the step has no points left, drops the step and moves to the next. The fields steps, stepViews
 * and the stepBar children share one order, and currentStepIndex indexes all three. When every
 * step is done, or when the screen closes after painting, the bitmap is saved as a PNG, uploaded
 * with temporary credentials, reported to the server, and announced with a sticky PostPictureOK
 * event.
 */
package com.evvania.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.evvania.app.base.AbsBaseActivity;
import com.evvania.app.entity.ConfigKey;
import com.evvania.app.entity.Id;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.Music;
import com.evvania.app.entity.Picture;
import com.evvania.app.entity.PictureDetail;
import com.evvania.app.entity.ShareInfo;
import com.evvania.app.entity.Step;
import com.evvania.app.entity.UserAlert;
import com.evvania.app.event.PictureDrawOK;
import com.evvania.app.event.PostPictureOK;
import com.evvania.app.index1.FinishActivity;
import com.evvania.app.view.PictureStep;
import com.evvania.app.view.RingProgress;
import com.evvania.app.view.TouchImageView;

import app.picture.AppUtils;
import app.picture.AudioCache;
import app.picture.MusicManager;
import app.picture.PaintColors;
import app.picture.util.ScreenUtils;
import app.picture.util.ShareUtils;
import app.picture.util.UrlPinger;

import com.danikula.videocache.HttpProxyCacheServer;
import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps all painting state in fields shared by the tap listener, the network callbacks and the
 * step views. Both the picture detail and the bitmap arrive asynchronously and in either order.
 */
public class WorkActivity extends AbsBaseActivity {

    static {
        // Loads the native library that provides fillColor.
        ReLinker.loadLibrary(TsApplication.getInstance(), "tttuse-lib");
    }

    /**
     * Found lazily by updateDebugText the first time that method runs.
     */
    public TextView debugText;
    public LinearLayout stepBar;

    /**
     * Index of the picture in the calling list, read from the "position" extra with -1 as the
     * default, and passed back in PostPictureOK.
     */
    public int listPosition = -1;

    /**
     * Hold the last tap, first in view coordinates and then, after scaling, in bitmap pixels.
     */
    public int touchX;
    public int touchY;

    /**
     * Starts from AppUtils.isMusicEnabled and flips each time the music icon is tapped.
     */
    public boolean musicOn = false;
    public ImageView musicImage = null;
    public Picture picture = null;
    /**
     * Only the steps that still have undone points, in the order the server sent them. advanceStep
     * removes entries, and stepViews and the stepBar children are kept at the same indices.
     */
    public List<Step> steps = null;
    public TouchImageView imageView;
    public RingProgress progressRing = null;

    /**
     * Both are counted over every Id of every step in initSteps. percent is floor(finishedCount /
     * totalCount * 100); for example 37 of 120 gives 30.
     */
    public int finishedCount = 0;
    public int totalCount = 0;

    /**
     * Fill color for taps, parsed from the active step's color string. Until the steps load it
     * stays opaque red, but taps do nothing without a current step.
     */
    public int currentColor = 0xFFFF0000;

    /**
     * One [x, y] entry per Id of the current step, in the same order as the step's ids, with [-1,
     * -1] for ids already done. loadPoints rebuilds it, and the tap listener passes it to
     * fillColor.
     */
    public int[][] pendingPoints = null;
    /**
     * Maps a step number, parsed from getSNo, to the count of its undone points. loadPoints sets
     * the value and each successful tap lowers it.
     */
    public SparseIntArray remainingBySteps = new SparseIntArray();
    /**
     * Maps each filled point's ppId to the second it was filled. postPicture sends the whole map.
     */
    public HashMap<String, Long> idTimestamps = new HashMap<>();

    public ShareInfo shareInfo = null;

    public List<Music> musicList = null;
    public MediaPlayer mediaPlayer = null;

    public View loadingView = null;
    public SimpleDraweeView loadImage = null;
    public SimpleDraweeView saveImage = null;

    public TextView alertText;
    /**
     * Hint count from the server. The hint button acts only when the count is exactly 1.
     */
    public int alertCount = 0;

    /**
     * True only when the "from" extra equals "adv_show". In that case going back opens
     * MainActivity instead of returning to the previous screen.
     */
    public boolean fromAdvertisement = false;
    /**
     * Set by any successful tap fill and cleared once the final upload succeeds. finish uses it to
     * decide whether to upload the work.
     */
    public boolean hasPainted = false;

    /**
     * loadBitmap assigns the same decoded Bitmap to both fields, so fills draw straight into the
     * image shown. sourceBitmap is used only for its width and as the tap listener's "image ready"
     * check.
     */
    public Bitmap sourceBitmap = null;
    public Bitmap paintBitmap = null;
    public int percent = 0;

    /**
     * Progress value reported by the server for this picture, shown only in the debug text.
     */
    public String serverValue = "";
    public String pictureId = null;
    /**
     * Makes tryPaintAllSteps do its work once, whichever of the steps or the bitmap arrives last.
     */
    public boolean allPainted = false;

    /**
     * Runs uploadToOss, which blocks until the put finishes, so the upload never holds up the UI
     * thread.
     */
    private Executor executor = Executors.newCachedThreadPool();

    /**
     * Created during construction, so it handles messages on the main looper. Message 1000 shows
     * msg.obj as the image and message 2000 redraws the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1000:
                    imageView.setImageBitmap((Bitmap) msg.obj);
                    break;
                case 2000:
                    imageView.invalidate();
                    break;
            }
        }
    };

    /**
     * Positions in steps and stepViews. oldStepIndex is the step being left, and showStep uses it
     * to repaint that step.
     */
    public int oldStepIndex = 0;
    public int currentStepIndex = 0;
    public List<PictureStep> stepViews = new ArrayList<>();
    /**
     * Every step, finished or not, in server order, kept for tryPaintAllSteps.
     */
    public List<Step> allSteps = new ArrayList<>();
    /**
     * Set when the decoded bitmap arrives. tryPaintAllSteps waits for it.
     */
    public boolean imageLoaded = false;

    /**
     * Closes the screen first and then stops music. If the user painted anything, it starts an
     * upload that outlives the activity and reports its result through a sticky event, which a
     * subscriber can still receive later.
     */
    @Override
    public void finish() {
        log("work finish");
        super.finish();
        releasePlayer();
        // While the save indicator shows, an upload is already under way and ends the work itself.
        if (hasPainted && saveImage.getVisibility() != View.VISIBLE) {
            // Calls paintStep with type 2 on the current step, which skips done ids. showStep
            // makes the same call on a step it is leaving.
            paintCurrentStep();
            saveAndUpload(new UploadCallback() {
                @Override
                public void onUploaded(String pictureId, String puId, String localPath, String url, int isFinish) {
                    EventBus.getDefault().postSticky(new PostPictureOK(listPosition, pictureId, puId, localPath, url, String.valueOf(percent), isFinish));
                }
            });
        }
    }

    /**
     * Loads the hint count. The badge appears only when the count is 1, and a failed request
     * leaves alertCount at 0, so the hint button then only shows its toast.
     */
    public final void loadUserAlert() {
        getApiService().getUserAlert(pictureId).enqueue(new Callback<JsonData<UserAlert>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<UserAlert>> call, @NonNull Response<JsonData<UserAlert>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    if (response.body().getData() != null) {
                        UserAlert alert = response.body().getData();
                        alertCount = alert.getAlert();
                        if (alertCount == 1) {
                            alertText.setText(String.valueOf(alertCount));
                            alertText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<UserAlert>> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Handles both the toolbar back icons and the system back key.
     */
    public final void goBack() {
        log("onUserGoBack " + fromAdvertisement);
        if (fromAdvertisement) {
            openActivity(MainActivity.class);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pauses without releasing the player. Turning music on again goes through startMusic, which
     * plays a new random track instead of resuming.
     */
    public final void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Reads the picture id from a deep link's "pId" query parameter first, then falls back to the
     * "picture_id" extra. With neither, no detail is requested and the loading view stays up. The
     * music list is requested in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("work onCreate");
        setContentView(R.layout.activity_work);
        ScreenUtils.setImmersiveStatusBar(this);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getData() != null) {
                Uri data = intent.getData();
                if (data != null && !TextUtils.isEmpty(data.getQuery())) {
                    pictureId = data.getQueryParameter("pId");
                }
            }
            if (TextUtils.isEmpty(pictureId)) {
                pictureId = intent.getStringExtra("picture_id");
            }
            fromAdvertisement = intent.hasExtra("from") && "adv_show".equals(intent.getStringExtra("from"));
            listPosition = intent.getIntExtra("position", -1);
        }
        initViews();
        if (!TextUtils.isEmpty(pictureId)) {
            loadPictureDetail(pictureId);
        }
        loadMusicList();
    }

    /**
     * Wires every control. Taps are handled on ACTION_UP only and are ignored until the bitmap has
     * been decoded.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {
        findViewById(R.id.back_image).setOnClickListener(v -> goBack());
        loadingView = findViewById(R.id.load_loading_view);
        loadImage = findViewById(R.id.load_loading_image);
        saveImage = findViewById(R.id.save_loading_image);
        findViewById(R.id.loading_back).setOnClickListener(v -> goBack());
        // Shows the animated loading drawable in the loading view, which loadBitmap hides once the
        // image is ready.
        showLoadingImage();

        musicOn = AppUtils.isMusicEnabled();
        musicImage = findViewById(R.id.music_image);
        musicImage.setImageResource(musicOn ? R.drawable.music : R.drawable.music_off);
        musicImage.setOnClickListener(v -> {
            musicOn = !musicOn;
            musicImage.setImageResource(musicOn ? R.drawable.music : R.drawable.music_off);
            AppUtils.setMusicEnabled(musicOn);
            if (musicOn) {
                startMusic();
            } else {
                pauseMusic();
            }
        });

        alertText = findViewById(R.id.alert_text);
        // With the single hint available, zooms the image to the first undone point of the current
        // step. It then sets the local count to 0 and tells the server the hint was used. If no
        // undone point exists, the hint is still spent.
        findViewById(R.id.alert_image).setOnClickListener(v -> {
            if (alertCount != 1) {
                showToast("没有可用的提示了");
                return;
            }
            Id availableId = findUnfinishedId();
            if (availableId != null) {
                int[] coords = getPointCoords(availableId);
                imageView.focusOn(coords[0], coords[1]);
            }
            alertCount = 0;
            alertText.setText("0");
            sendUserAlert();
        });
        // Does nothing until fetchShareInfo has filled shareInfo. The share carries the current
        // painted bitmap.
        findViewById(R.id.share_image).setOnClickListener(v -> {
            if (shareInfo != null) {
                shareInfo.setBitmap(paintBitmap);
                ShareUtils.showShareDialog(WorkActivity.this, findViewById(R.id.rootview), shareInfo);
            }
        });

        progressRing = findViewById(R.id.progress);

        imageView = findViewById(R.id.image_view);
        // Shows a placeholder drawable until loadBitmap supplies the picture.
        imageView.setMaxZoom(15f);
        imageView.setImageResource(R.drawable.work_holder);
        imageView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && sourceBitmap != null) {
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                log("fillx up: x=" + touchX + ", y=" + touchY);
                // Ratio between the displayed width and the bitmap's pixel width. With a display
                // width of 1080 and a 540-pixel bitmap the ratio is 2, so a point at (400, 300) in
                // toBitmapPoint's space becomes pixel (200, 150).
                float density = TouchImageView.DISPLAY_WIDTH / sourceBitmap.getWidth();
                PointF p = imageView.toBitmapPoint(event.getX(), event.getY(), true);
                touchX = (int) (p.x / density);
                touchY = (int) (p.y / density);
                Step currentStep = getCurrentStep();
                if (currentStep != null) {
                    // Type 1 with a white border, seeded at the tapped pixel. A non-negative
                    // result is the index in pendingPoints, which lines up with the current step's
                    // ids.
                    int filledIndex = fillColor(paintBitmap, touchX, touchY, currentColor, Color.WHITE, 0, 1, pendingPoints);
                    if (filledIndex >= 0) {
                        hasPainted = true;
                        // Marks the entry [-1, -1], the same mark loadPoints gives to done ids.
                        pendingPoints[filledIndex][0] = -1;
                        pendingPoints[filledIndex][1] = -1;
                        markPointDone(currentStep, filledIndex);
                        int stepNo = Integer.parseInt(currentStep.getSNo());
                        // Because of the pre-decrement, "before" ends up holding the new remaining
                        // count. A step with 3 undone points goes 2, 1, 0, and the third hit calls
                        // advanceStep.
                        int before = remainingBySteps.get(stepNo);
                        remainingBySteps.put(stepNo, --before);
                        // Runs before advanceStep, which may remove this step view.
                        stepViews.get(currentStepIndex).updateProgress();
                        if (before == 0) {
                            advanceStep();
                        }
                    }
                    // Re-set even when nothing was filled, so the view redraws from paintBitmap.
                    imageView.setImageBitmap(paintBitmap);
                }
            }
            return true;
        });
    }

    /**
     * Plays the animated loading drawable through setResourceImage, which also makes the view
     * visible.
     */
    public final void showLoadingImage() {
        setResourceImage(loadImage, R.drawable.loading_load);
    }

    /**
     * Warms the audio cache and stores the list in MusicManager. startMusic reads the list from
     * MusicManager, so playback needs the list to be there when the detail response arrives or the
     * toggle is tapped.
     */
    public final void loadMusicList() {
        getApiService().getMusic().enqueue(new Callback<JsonData<List<Music>>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<List<Music>>> call, @NonNull Response<JsonData<List<Music>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    if (response.body().getData() != null) {
                        List<Music> musics = response.body().getData();
                        downloadMusic(musics);
                        MusicManager.getInstance().setMusicList(musics);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<List<Music>>> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Result ignored in both callbacks, since the local count is already 0.
     */
    public final void sendUserAlert() {
        getApiService().setUserAlert(pictureId).enqueue(new Callback<JsonData<UserAlert>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<UserAlert>> call, @NonNull Response<JsonData<UserAlert>> response) {

            }

            @Override
            public void onFailure(@NonNull Call<JsonData<UserAlert>> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Creates the player only once and chains tracks through its completion listener, so each
     * finished track starts another random one. With an empty or missing list it does nothing.
     */
    public final void startMusic() {
        MusicManager musicManager = MusicManager.getInstance();
        musicList = musicManager.getMusicList();
        if (musicList != null && musicList.size() > 0) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(mp -> {
                    playRandomMusic();
                });
                playRandomMusic();
            } else {
                playRandomMusic();
            }
        }
    }

    /**
     * Prefers a track already in the audio cache, so it can start without downloading first.
     */
    public final void playRandomMusic() {
        if (musicList == null || musicList.isEmpty()) {
            return;
        }
        Music music = null;
        HttpProxyCacheServer fileCache = AudioCache.getInstance();
        int i = 0;
        // Tries at most 11 random picks (i from 0 to 10) and stops at the first one passing
        // fileCache.isCached. If none passes, the last pick is kept, and item 0 is used only when that
        // pick is null.
        while (true) {
            if (i <= 10) {
                int randomIndex = AppUtils.randomIndex(musicList.size());
                music = musicList.get(randomIndex);
                if (music != null && !TextUtils.isEmpty(music.getMUrl()) && fileCache.isCached(music.getMUrl())) {
                    break;
                }
            } else {
                break;
            }
            ++i;
        }
        // A null last pick falls back to the first item, which may itself be null. That case
        // returns below.
        if (music == null) {
            music = musicList.get(0);
        }

        if (music == null || TextUtils.isEmpty(music.getMUrl())) {
            return;
        }
        try {
            // Playback goes through the cache server's proxy URL, so the track streams and is
            // stored at the same time.
            String cachePath = fileCache.getProxyUrl(music.getMUrl());
            // reset lets one player be reused for each new track after the previous one completes.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(cachePath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                mediaPlayer.start();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes finished count, total count, local percent and server progress into the debug view.
     */
    public final void updateDebugText() {
        if (debugText == null) {
            debugText = findViewById(R.id.debug_text);
        }
        debugText.setText("已完成:" + finishedCount + ";  总数量:" + totalCount + ";  本地值:" + percent + ";  服务端:" + serverValue + ";  ");
    }

    /**
     * For each track not yet in the audio cache, passes its proxy URL to UrlPinger.pingUrl, which
     * requests it through the cache server ahead of playback.
     */
    public final void downloadMusic(List<Music> musicList) {
        HttpProxyCacheServer fileCache = AudioCache.getInstance();
        for (Music m : musicList) {
            if (!fileCache.isCached(m.getMUrl())) {
                UrlPinger.pingUrl(fileCache.getProxyUrl(m.getMUrl()));
            }
        }
    }

    /**
     * Fills the seed point of each Id in the step with the given colors and type. Type 2 skips ids
     * whose status is 1, and pendingPoints is passed along.
     */
    public final void paintStep(Bitmap bitmap, Step step, int fillColor, int boundColor, int type) {
        for (Id id : step.getIds()) {
            if (type == 2 && id.getStatus() == 1) {
                continue;
            }
            List<String> point = id.getPoint();
            fillColor(bitmap, Integer.parseInt(point.get(0)), Integer.parseInt(point.get(1)), fillColor, boundColor, 0, type, pendingPoints);
        }
    }

    /**
     * Reads the first two strings of the point as integers. Non-numeric text throws
     * NumberFormatException.
     */
    public final int[] getPointCoords(Id id) {
        List<String> point = id.getPoint();
        int x = Integer.parseInt(point.get(0));
        int y = Integer.parseInt(point.get(1));
        return new int[]{x, y};
    }

    /**
     * Does nothing when no step is current, which happens before the steps load or after the last
     * step finishes.
     */
    public final void paintCurrentStep() {
        Step currentStep = getCurrentStep();
        if (currentStep != null) {
            paintStep(paintBitmap, currentStep, -1, PaintColors.defaultColor, 2);
        }
    }

    /**
     * Paints done ids in the step's own color and undone ids in delColor. An undone id is left
     * alone when delColor is -1. percent is recomputed after each id; for example 37 done of 120
     * gives 30.
     */
    public final void paintStepColors(@NonNull Step step, int delColor) {
        int colorInt = Color.parseColor(step.getColor());
        for (Id id : step.getIds()) {
            int pColor = delColor;
            if (id.getStatus() == 1) {
                pColor = colorInt;
            }
            if (pColor != -1) {
                int[] coords = getPointCoords(id);
                fillColor(paintBitmap, coords[0], coords[1], pColor, -1, 0, 3, null);
            }
            percent = (int) Math.floor(finishedCount / ((double) totalCount) * 100);
            progressRing.setCurrentProgress(percent);
            updateDebugText();
        }
    }

    /**
     * Repaints the step being left with type 2, which skips its done ids, then paints the new
     * step's areas in the default color with type 3, then shows the result.
     */
    public final void showStep(Step newStep) {
        final Step oldStep = getOldStep();
        if (oldStep != null) {
            paintStep(paintBitmap, oldStep, -1, PaintColors.defaultColor, 2);
        }
        paintStep(paintBitmap, newStep, PaintColors.defaultColor, -1, 3);
        imageView.setImageBitmap(paintBitmap);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. The path is returned even when
     * writing throws, and the error is only printed.
     */
    public final String saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(AppUtils.getSaveDir(TsApplication.getInstance()), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Nulls the field after release, so a later startMusic builds a new player.
     */
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Animates the step view at this position into or out of the selected state.
     */
    public final void setStepActive(int position, boolean active) {
        PictureStep pictureStep = stepViews.get(position);
        if (pictureStep != null) {
            pictureStep.animateSelection(active);
        }
    }

    /**
     * On any failure shareInfo stays null, and the share button does nothing.
     */
    public final void fetchShareInfo(String userId, String shareId) {
        getApiService().getShareInfo(userId, shareId).enqueue(new Callback<JsonData<ShareInfo>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<ShareInfo>> call, @NonNull Response<JsonData<ShareInfo>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    shareInfo = response.body().getData();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<ShareInfo>> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * On success it starts the bitmap download, builds the steps, starts music if enabled, and
     * loads the hint count and share info. Steps and bitmap are then ready in either order, and
     * tryPaintAllSteps waits for both.
     */
    public final void loadPictureDetail(String pid) {
        TsApplication.getInstance().getApiService().getPictureDetail(pid).enqueue(new Callback<JsonData<PictureDetail>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<PictureDetail>> call, @NonNull Response<JsonData<PictureDetail>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    if (response.body().getData() != null) {
                        PictureDetail detail = response.body().getData();
                        if (detail != null) {
                            picture = detail.getPicture();
                            if (picture != null) {
                                loadBitmap(Uri.parse(picture.getPInitPng()));
                                serverValue = picture.getProgress();
                            }
                            initSteps(detail.getSteps());
                            if (musicOn) {
                                startMusic();
                            }
                            loadUserAlert();
                            if (picture != null) {
                                fetchShareInfo(picture.getPuId(), picture.getPShareId());
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<PictureDetail>> call, @NonNull Throwable t) {
                showToast("数据加载失败");
            }
        });
    }

    /**
     * Called from initSteps and from loadBitmap's posted runnable. It returns until both the steps
     * and the bitmap exist, and allPainted turns the second call into a no-op.
     */
    public final void tryPaintAllSteps() {
        log("tryPaintAllSteps " + allPainted + ", " + allSteps.size());
        if (allPainted || allSteps.size() == 0 || !imageLoaded) {
            return;
        }
        // No current step when every step was already done on load.
        Step step = getCurrentStep();
        // Steps other than the current one get their done points in their own color and their
        // undone points untouched, because delColor is -1.
        for (int i = 0; i < allSteps.size(); i++) {
            Step s = allSteps.get(i);
            if (step == null || !s.getSNo().equals(step.getSNo())) {
                paintStepColors(s, -1);
            }
        }
        if (step != null) {
            // The current step also gets its undone points in the default color, matching what
            // showStep draws for an active step.
            paintStepColors(step, PaintColors.defaultColor);
        }
        imageView.setImageBitmap(paintBitmap);
        allPainted = true;
    }

    /**
     * Shows the save animation, then uploads with the cached key if its expiration, read as UTC in
     * the form yyyy-MM-dd'T'HH:mm:ss'Z', is still in the future. A missing, unparsable or past
     * expiration fetches a fresh key first.
     */
    public final void saveAndUpload(@NonNull final UploadCallback callback) {
        setResourceImage(saveImage, R.drawable.loading_save);
        boolean isValidKey = false;
        ConfigKey cachedKey = AppUtils.getUploadKey();
        if (cachedKey != null && !TextUtils.isEmpty(cachedKey.getExpiration())) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                isValidKey = fmt.parse(cachedKey.getExpiration()).after(new Date());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isValidKey) {
            // uploadToOss blocks until the put finishes, so it runs on the executor.
            executor.execute(() -> uploadToOss(cachedKey, callback));
        } else {
            fetchConfigKey(callback);
        }
    }

    /**
     * The key is stored for reuse and the upload started only when the access key id, secret and
     * token are all non-empty. A failed request hides the save animation.
     */
    public final void fetchConfigKey(@NonNull UploadCallback callback) {
        getApiService().getConfigKeys().enqueue(new Callback<JsonData<ConfigKey>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<ConfigKey>> call, @NonNull Response<JsonData<ConfigKey>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    if (response.body().getData() != null) {
                        ConfigKey configKey = response.body().getData();
                        if (configKey != null && !TextUtils.isEmpty(configKey.getAccessKeyId()) && !TextUtils.isEmpty(configKey.getSecretKeyId()) && !TextUtils.isEmpty(configKey.getSecurityToken())) {
                            AppUtils.saveUploadKey(configKey);
                            executor.execute(() -> uploadToOss(configKey, callback));
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<ConfigKey>> call, @NonNull Throwable t) {
                saveImage.setVisibility(View.GONE);
            }
        });
    }

    public final void setResourceImage(SimpleDraweeView view, int resid) {
        view.setVisibility(View.VISIBLE);
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(resid)).build();
        AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
        builder.setAutoPlayAnimations(true);
        view.setController(((PipelineDraweeControllerBuilder) builder).build());
    }

    /**
     * Runs on the executor. It writes paintBitmap to a PNG file, puts that file into the key's
     * bucket, and hands the resulting URL to postPicture.
     */
    public final void uploadToOss(ConfigKey configKey, @NonNull UploadCallback callback) {
        String name = String.valueOf(System.currentTimeMillis() / 1000L);
        // The prefix is an integer from 10000 to 99999, followed by the seconds string, e.g.
        // "48213_1234567890.png".
        String bitmapName = (int) ((Math.random() * 9 + 1) * 10000) + "_" + name + ".png";
        String bitmapPath = saveBitmap(paintBitmap, bitmapName);
        int length = name.length();
        // Splits the seconds string into two folders. For "1234567890", of length 10, the digits
        // at 4 to 6 and 7 to 9 give "567/890/" followed by the file name. The name must have at
        // least 6 digits.
        String path = name.substring(length - 6, length - 3) + "/" + name.substring(length - 3, length) + "/" + bitmapName;
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(configKey.getAccessKeyId(), configKey.getSecretKeyId(), configKey.getSecurityToken());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);       // 连接超时
        conf.setSocketTimeout(15 * 1000);           // socket超时
        conf.setMaxConcurrentRequest(5);           // 最大并发请求数
        conf.setMaxErrorRetry(2);                  // 失败后最大重试次数
        OSS oss = new OSSClient(getApplicationContext(), configKey.getEndPoint(), credentialProvider, conf);
        PutObjectRequest put = new PutObjectRequest(configKey.getBucket(), path, bitmapPath);
        OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The public URL is the bucket URL with the object path appended.
                String mUrl = configKey.getBucketUrl() + path;
                postPicture(mUrl, bitmapPath, callback);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                // Posted to the UI thread because it changes a view from the storage callback.
                runOnUiThread(() -> saveImage.setVisibility(View.GONE));
            }
        });
        // Blocks the calling thread until the put succeeds or fails, so it runs on the executor.
        task.waitUntilFinished();
    }

    /**
     * Sends the uploaded URL, the fill times and the picture id. Callback order does not depend on
     * the order of fill times, since HashMap iteration order is unspecified.
     */
    public final void postPicture(String mUrl, String bitmapPath, UploadCallback callback) {
        StringBuilder sb = new StringBuilder();
        // Encodes each fill as "ppId,seconds;", e.g. "a1,1234567890;b2,1234567895;".
        for (String k : idTimestamps.keySet()) {
            sb.append(k).append(",").append(idTimestamps.get(k));
            sb.append(";");
        }

        getApiService().postPicture(mUrl, sb.toString(), picture.getPId()).enqueue(new Callback<JsonData<PictureDrawOK>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<PictureDrawOK>> call, @NonNull Response<JsonData<PictureDrawOK>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    if (response.body().getData() != null) {
                        saveImage.setVisibility(View.GONE);
                        if (callback != null) {
                            PictureDrawOK pictureDrawOK = response.body().getData();
                            // isFinish is always 1 here. The local PNG path and uploaded URL are
                            // passed on with the id returned by the server.
                            callback.onUploaded(pictureId, pictureDrawOK.getPuId(), bitmapPath, mUrl, 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<PictureDrawOK>> call, @NonNull Throwable t) {
                saveImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Counts all points, marks each step done or not, and gives every unfinished step a view in
     * the step bar. It then paints the loaded state and selects the first unfinished step. A null
     * or empty list leaves everything unset.
     */
    public final void initSteps(List<Step> srcSteps) {
        if (srcSteps == null || srcSteps.isEmpty()) {
            return;
        }
        stepBar = findViewById(R.id.step_bar);
        steps = new ArrayList<>();
        int j = 0;
        for (Step step : srcSteps) {
            allSteps.add(step);
            boolean isStepDone = true;
            for (Id id : step.getIds()) {
                totalCount++;
                log("step--x: " + step.getSNo() + ", " + step.getIds().size() + ", " + id.getStatus() + ", " + totalCount);
                if (id.getStatus() == 1) {
                    finishedCount++;
                } else {
                    isStepDone = false;
                }
            }
            step.setOk(isStepDone);
            if (!isStepDone) {
                // j equals the current size here, so this appends, and the list and stepViews stay
                // aligned.
                steps.add(j, step);
                PictureStep pictureStep = new PictureStep(this, j, step);
                pictureStep.setCallback(stepView -> {
                    // Looks the view up by identity, so the index stays right after advanceStep
                    // removes earlier views.
                    int stepIndex = stepViews.indexOf(stepView);
                    log("newsteps... old=" + oldStepIndex + ", new=" + stepIndex);
                    oldStepIndex = currentStepIndex;
                    currentStepIndex = stepIndex;
                    log("newsteps1... old=" + oldStepIndex + ", new=" + stepIndex);
                    // Tapping the step already active changes nothing.
                    if (oldStepIndex == currentStepIndex) {
                        return;
                    }
                    setStepActive(currentStepIndex, true);
                    setStepActive(oldStepIndex, false);
                    Step newStep = steps.get(currentStepIndex);
                    currentColor = Color.parseColor(newStep.getColor());
                    loadPoints();
                    showStep(newStep);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 150);
                pictureStep.setGravity(Gravity.CENTER);
                stepBar.addView(pictureStep, params);
                stepViews.add(j, pictureStep);
                j++;
            }
        }
        // Runs before loadPoints, with currentStepIndex still 0, so the first unfinished step is
        // painted as the active one.
        tryPaintAllSteps();
        // When every step was already done there is no step bar, no current step and no tap
        // painting.
        if (steps.size() > 0) {
            currentColor = Color.parseColor(steps.get(0).getColor());
            loadPoints();
            setStepActive(0, true);
        }
    }

    /**
     * The id is taken from the current step, not from the step argument. filledIndex must index
     * its ids in the same order as pendingPoints. A refill of the same ppId overwrites its
     * timestamp.
     */
    public final void markPointDone(Step step, int filledIndex) {
        if (step == null || steps == null || steps.size() <= 0) {
            return;
        }
        // The Id's status becomes 1, so later loadPoints, paintStep and findUnfinishedId treat it
        // as done.
        Id id = steps.get(currentStepIndex).getIds().get(filledIndex);
        id.setStatus(1);
        // Time in whole seconds, matching the timestamps postPicture sends.
        idTimestamps.put(id.getPpId(), System.currentTimeMillis() / 1000L);
        advanceProgress();
        updateDebugText();
    }

    /**
     * Counts one more finished point and caps the percent at 100 before updating the ring.
     */
    public final void advanceProgress() {
        finishedCount++;
        percent = (int) Math.floor(finishedCount / ((double) totalCount) * 100);
        if (percent > 100) {
            percent = 100;
        }
        progressRing.setCurrentProgress(percent);
    }

    /**
     * Drops the finished step from steps, stepViews and the step bar at the same index, so the
     * next step slides into currentStepIndex. If the finished step was the last one, selection
     * wraps to 0; with 3 steps and index 2 finished, the size becomes 2 and the index resets to 0.
     * With no steps left, the work is uploaded and FinishActivity opens.
     */
    public final void advanceStep() {
        oldStepIndex = currentStepIndex;
        stepViews.remove(currentStepIndex);
        steps.remove(currentStepIndex);
        stepBar.removeViewAt(currentStepIndex);

        if (steps.size() > 0) {
            if (currentStepIndex < steps.size()) {
                switchToStep();
            } else if (currentStepIndex == steps.size()) {
                currentStepIndex = 0;
                oldStepIndex = 0;
                switchToStep();
            }
        } else {
            saveAndUpload(new UploadCallback() {
                @Override
                public void onUploaded(String pictureId, String puId, String localPath, String url, int isFinish) {
                    // Cleared before finish, so finish does not start a second upload.
                    hasPainted = false;
                    percent = 100;
                    EventBus.getDefault().postSticky(new PostPictureOK(listPosition, pictureId, puId, localPath, url, String.valueOf(percent), isFinish));
                    Intent intent = new Intent(WorkActivity.this, FinishActivity.class);
                    intent.putExtra("work_done", true);
                    intent.putExtra("picture", picture);
                    intent.putExtra("picture_url", url);
                    intent.putExtra("picture_path", localPath);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
    }

    /**
     * Null before the steps load and once no undone step is left.
     */
    public final Step getCurrentStep() {
        return steps == null || currentStepIndex >= steps.size() ? null : steps.get(currentStepIndex);
    }

    /**
     * Returns the step at oldStepIndex in the current steps list.
     */
    public final Step getOldStep() {
        return steps.get(oldStepIndex);
    }

    /**
     * Returns the first Id of the current step, in list order, whose status is not 1, or null when
     * there is none or no current step.
     */
    public final Id findUnfinishedId() {
        Id unDone = null;
        Step step = getCurrentStep();
        if (step != null) {
            for (Id id : step.getIds()) {
                if (id.getStatus() != 1) {
                    unDone = id;
                    break;
                }
            }
        }
        return unDone;
    }

    /**
     * The caller must leave currentStepIndex inside steps, because the step is used without a null
     * check.
     */
    public final void switchToStep() {
        Step newStep = getCurrentStep();
        setStepActive(currentStepIndex, true);
        currentColor = Color.parseColor(newStep.getColor());
        loadPoints();
        showStep(newStep);
    }

    /**
     * Needs a current step. Rebuilds pendingPoints in the step's Id order, with the seed point for
     * undone ids and [-1, -1] for done ones, and records the undone count under the step number.
     * An empty Id list leaves both unchanged.
     */
    public final void loadPoints() {
        Step step = getCurrentStep();
        int undone = 0;
        List<Id> ids = step.getIds();
        if (ids != null && ids.size() > 0) {
            pendingPoints = new int[ids.size()][2];
            for (int i = 0; i < ids.size(); i++) {
                Id id = ids.get(i);
                int[] points = new int[2];
                if (id.getStatus() == 1) {
                    points[0] = -1;
                    points[1] = -1;
                } else {
                    undone++;
                    List<String> point = id.getPoint();
                    points[0] = Integer.parseInt(point.get(0));
                    points[1] = Integer.parseInt(point.get(1));
                }
                pendingPoints[i] = points;
            }
            remainingBySteps.put(Integer.parseInt(step.getSNo()), undone);
        }
    }

    // Native flood fill; a non-negative result is the index of the filled entry in points.
    public native int fillColor(Bitmap bitmap, int crtx, int crty, int color, int border, int baseColor, int type, int[][] points);

    /**
     * Evicts the URI from Fresco's caches first so the picture is fetched again. The subscriber
     * runs on whichever thread delivers the result, so view work is posted to the view. A failed
     * load leaves the loading view up.
     */
    public final void loadBitmap(Uri uri) {
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromCache(uri);
        BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                imageLoaded = true;
                sourceBitmap = bitmap;
                paintBitmap = bitmap;
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        tryPaintAllSteps();
                        imageView.setImageBitmap(paintBitmap);
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

            }
        };
        ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder().build();
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        requestBuilder.setImageDecodeOptions(decodeOptions);
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(requestBuilder.build(), null);
        dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
    }

    /**
     * Receives the server's result after a successful upload. postPicture always passes 1 as
     * isFinish.
     */
    public static interface UploadCallback {
        public void onUploaded(String pictureId, String puId, String localPath, String url, int isFinish);
    }
}
