package app.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.ImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import e.b.a.b;
import e.b.a.q.f_2;
import e.b.a.q.j.e_2;

/**
 * Hands out one shared engine; no other state is kept, so all callers share the same instance.
 */
public class GlideImageEngine implements ImageEngine {

    public static GlideImageEngine instance;

    /**
     * Lazily creates the shared engine. The second null check inside the lock stops two threads
     * that both passed the first check from each creating an engine.
     */
    public static GlideImageEngine getInstance() {
        if (null == instance) {
            synchronized (GlideImageEngine.class) {
                if (null == instance) {
                    instance = new GlideImageEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadAsGifImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        b.d(context)
                .e()
                .a(url)
                .a(imageView);
    }

    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        b.d(context)
                .c()
                .a(url)
                .a(180, 180)
                .b()
                .a(0.5f)
                .a(new f_2().b(com.luck.picture.lib.R.drawable.picture_image_placeholder))
                .a(new e.b.a.q.j.b(imageView) {
                    // Replaces the plain bitmap with a rounded one. The corner radius is in
                    // pixels, not dp, so the rounding looks smaller on denser screens.
                    @Override
                    public void c(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCornerRadius(8);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        b.d(context)
                .a(url)
                .a(200, 200)
                .b()
                .a(new f_2().b(com.luck.picture.lib.R.drawable.picture_image_placeholder))
                .a(imageView);
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        b.d(context)
                .a(url)
                .a(imageView);
    }

    /**
     * Loads the bitmap and shows it in exactly one of the two views. Tall images go to
     * longImageView and the rest go to imageView. longImageView must be non-null, because its
     * visibility is set for every bitmap that arrives, even a normal one.
     */
    @Override
    public void loadImage(@NonNull Context context,
                          @NonNull String url,
                          @NonNull final ImageView imageView,
                          final SubsamplingScaleImageView longImageView,
                          ImageCompleteCallback callback) {
        b.d(context)
                .c()
                .a(url)
                .a(new e_2<Bitmap>(imageView) {
                    @Override
                    public void a(@Nullable Drawable placeholder) {
                        super.a(placeholder);
                        if (null != callback) {
                            callback.onHideLoading();
                        }
                    }

                    @Override
                    public void b(@Nullable Drawable errorDrawable) {
                        super.b(errorDrawable);
                        if (null != callback) {
                            callback.onShowLoading();
                        }
                    }

                    // Loading is hidden before the null check, so a null bitmap still ends the
                    // loading state but leaves both views unchanged.
                    @Override
                    public void c(@Nullable Bitmap resource) {
                        if (null != callback) {
                            callback.onHideLoading();
                        }
                        if (resource != null) {
                            // Both views are toggled together, so exactly one of them is visible
                            // after any non-null result.
                            boolean longImg = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(longImg ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(!longImg ? View.VISIBLE : View.GONE);
                            if (longImg) {
                                // 加载长图
                                longImageView.setQuickScaleEnabled(true);
                                longImageView.setZoomEnabled(true);
                                longImageView.setPanEnabled(true);
                                longImageView.setDoubleTapZoomDuration(100);
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImageView.setDoubleTapZoomDpi(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                // Centre (0,0) with no rotation, so a tall image opens at its top
                                // rather than its middle.
                                longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), SubsamplingScaleImageView.ORIENTATION_0));
                            } else {
                                // 普通图片
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }

    /**
     * Same split as the callback version above, without loading notifications. longImageView must
     * be non-null here as well.
     */
    @Override
    public void loadImage(@NonNull final Context context, @NonNull String url, @NonNull final ImageView imageView, final SubsamplingScaleImageView longImageView) {
        b.d(context)
                .c()
                .a(url)
                .a(new e_2<Bitmap>(imageView) {
                    @Override
                    public void c(@Nullable Bitmap resource) {
                        if (resource != null) {
                            boolean longImg = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(longImg ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(!longImg ? View.VISIBLE : View.GONE);
                            if (longImg) {
                                // 加载长图
                                longImageView.setQuickScaleEnabled(true);
                                longImageView.setZoomEnabled(true);
                                longImageView.setPanEnabled(true);
                                longImageView.setDoubleTapZoomDuration(100);
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImageView.setDoubleTapZoomDpi(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), SubsamplingScaleImageView.ORIENTATION_0));
                            } else {
                                // 普通图片
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }
}
