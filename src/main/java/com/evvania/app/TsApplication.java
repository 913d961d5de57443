package com.evvania.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evvania.app.api.ApiService;
import com.evvania.app.api.HttpInterceptor;
import com.evvania.app.api.TsGsonConverterFactory;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import app.picture.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * <p>type: 应用入口: the api, the image pipeline and the activities of a flow that close together
 */
public class TsApplication extends Application {
    public static TsApplication instance;

    public ApiService apiService;

    /**
     * Activities by the key of the flow they belong to ("password", "phone").
     */
    public HashMap<String, List<Activity>> flows = new HashMap<>();

    public static TsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ScreenUtils.density = getResources().getDisplayMetrics().density;
        // Java memory and transcoder, no native code: decodes on any JVM as well as on devices.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HttpInterceptor()).build();
        apiService = new Retrofit.Builder()
                .baseUrl(getString(R.string.base_url))
                .client(client)
                // replies reach the screens on the main thread, as Retrofit does on devices
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(new TsGsonConverterFactory(new GsonBuilder()
                        // a Bitmap field (ShareInfo's) is filled by the app, never by a reply
                        .setExclusionStrategies(new ExclusionStrategy() {
                            @Override
                            public boolean shouldSkipField(FieldAttributes field) {
                                return field.getDeclaredClass() == Bitmap.class;
                            }

                            @Override
                            public boolean shouldSkipClass(Class<?> type) {
                                return false;
                            }
                        })
                        .create()))
                .build()
                .create(ApiService.class);
    }

    public ApiService getApi() {
        return apiService;
    }

    public ApiService getApiService() {
        return apiService;
    }

    public void addActivity(String key, Activity activity) {
        List<Activity> list = flows.get(key);
        if (list == null) {
            list = new ArrayList<>();
            flows.put(key, list);
        }
        list.add(activity);
    }

    /**
     * Closes every activity added under key that is still open, then forgets them.
     */
    public void finishActivities(String key) {
        List<Activity> list = flows.remove(key);
        if (list != null) {
            for (Activity activity : list) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
