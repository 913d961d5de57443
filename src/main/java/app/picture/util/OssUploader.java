/*
 * Uploads a bitmap as a PNG to Alibaba Cloud OSS using temporary STS credentials held in a
 * ConfigKey. ensureKeyAndUpload uploads with the stored key if its expiration is still ahead.
 * Otherwise fetchKeyAndUpload first requests a key from ApiService and stores a usable one. Each
 * upload runs on a new thread, because uploadToOss writes the bitmap locally, blocks until the put
 * finishes, and then posts the URL (null on failure) and the local path to the main thread.
 */
package app.picture.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
import com.evvania.app.TsApplication;
import com.evvania.app.api.ApiService;
import com.evvania.app.entity.ConfigKey;
import com.evvania.app.entity.JsonData;

import app.picture.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OssUploader {
    /**
     * Runs uploadToOss on the calling thread, so callers must already be off the main thread, as
     * both upload paths here are.
     */
    public static void upload(Context context,ConfigKey configKey,Bitmap bitmap,UploadCallback listener) {
        uploadToOss(context,configKey,bitmap,listener);
    }

    /**
     * Reuses the stored key when its expiration can be read, otherwise fetches a new one before
     * uploading. The upload blocks, so it runs on a thread of its own.
     */
    public static void ensureKeyAndUpload(Context context, ApiService apiService,Bitmap bitmap, UploadCallback listener) {
        ConfigKey configKey = AppUtils.getUploadKey();
        boolean isValidKey = false;
        if (configKey != null && !TextUtils.isEmpty(configKey.getExpiration())) {
            // The 'Z' is matched as a literal character, so the UTC zone set next gives the parsed
            // time its meaning. An expiration written with a numeric offset fails to parse and
            // forces a fetch.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date expireDate = parser.parse(configKey.getExpiration());
                Date now = new Date();
                // The stored key is usable while its expiry lies in the future. A missing, empty
                // or unparsable expiration leaves it false and forces a fetch.
                isValidKey = expireDate.after(now);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(isValidKey) {
            new Thread(() -> uploadToOss(context,configKey,bitmap,listener)).start();
        } else {
            fetchKeyAndUpload(context,apiService,bitmap,listener);
        }
    }

    /**
     * The listener gets a null URL if the request fails. It is never called if the body reports
     * failure, the data is null, or any of the three credentials is empty. In those cases nothing
     * is saved and nothing is uploaded.
     */
    public static void fetchKeyAndUpload(final Context context, ApiService apiService,Bitmap bitmap, final UploadCallback listener) {
        apiService.getConfigKeys().enqueue(new Callback<JsonData<ConfigKey>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<ConfigKey>> call, @NonNull Response<JsonData<ConfigKey>> response) {
                if (!response.isSuccessful() || response.body() == null
                        || !response.body().isSuccessful() || response.body().getData() == null) {
                    return;
                }

                ConfigKey configKey = response.body().getData();
                if(configKey != null && !TextUtils.isEmpty(configKey.getAccessKeyId()) && !TextUtils.isEmpty(configKey.getSecretKeyId())
                        && !TextUtils.isEmpty(configKey.getSecurityToken())) {
                    // Stored so that later ensureKeyAndUpload calls can reuse it until it expires.
                    AppUtils.saveUploadKey(configKey);
                    // Retrofit on Android calls onResponse on the main thread, and the upload
                    // blocks, so it moves to a new thread.
                    new Thread(() -> upload(context,configKey,bitmap,listener)).start();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<ConfigKey>> call, @NonNull Throwable t) {
                if (listener != null) {
                    listener.onUploaded(null, null);
                }
            }
        });
    }

    /**
     * Writes the PNG directly in the save directory. It returns the absolute path even when the
     * write throws, because the failure is only logged.
     */
    public static String saveBitmap(Bitmap bitmap,String name) {
        File file = new File(AppUtils.getSaveDir(TsApplication.getInstance()),name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    public static void uploadToOss(Context context,ConfigKey configKey,Bitmap bitmap, final UploadCallback callback) {
        String timeStampSec = String.valueOf(System.currentTimeMillis() / 1000);
        // Math.random() lies in [0, 1), so the prefix is a five-digit number from 10000 to 99999.
        // This keeps names distinct within the same second.
        int random = (int) ((Math.random() * 9 + 1) * 10000);
        String imageName = random + "_" + timeStampSec + ".png";
        String localPath = saveBitmap(bitmap, imageName);

        int len = timeStampSec.length();

        // Builds two folder levels from the last five digits of the seconds value. For a value
        // ending in 45678, the key is "45/678/" followed by the image name. The timestamp must
        // have at least five digits.
        String timePart1 = timeStampSec.substring(len - 5, len - 3);
        String timePart2 = timeStampSec.substring(len - 3, len);
        String objectKey = timePart1 + "/" + timePart2 + "/" + imageName;

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                configKey.getAccessKeyId(),
                configKey.getSecretKeyId(),
                configKey.getSecurityToken()
        );

        // Each attempt waits up to 15 seconds to connect and read. The client retries a failed
        // request up to 2 times and runs at most 5 requests at once.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);

        // A new client is built on every upload, using the endpoint and credentials of the key
        // passed in.
        OSS oss = new OSSClient(context,configKey.getEndPoint(), credentialProvider, conf);

        PutObjectRequest put = new PutObjectRequest(configKey.getBucket(), objectKey, localPath);
        // The callbacks only log a client-side error. Success or failure is decided below, after
        // waiting.
        OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
            }
        });

        // Blocks this thread until the put completes, which is why every upload path runs off the
        // main thread.
        task.waitUntilFinished();

        // A failed put reports a null URL. The bucket URL must end with "/" for the key to join
        // into a valid URL.
        String imageUrl = configKey.getBucketUrl() + objectKey;
        try {
            // getResult rethrows the put's client or service exception, and that is the only
            // signal that turns the URL into null.
            task.getResult();
        } catch (ClientException | ServiceException e) {
            imageUrl = null;
        }
        // Copied into a variable that is never reassigned, so the posted lambda can capture it.
        String uploadedUrl = imageUrl;
        if (callback != null) {
            // Reported on the main thread, where the caller's views are.
            new Handler(Looper.getMainLooper()).post(() -> callback.onUploaded(uploadedUrl, localPath));
        }
    }

    public interface UploadCallback {
        void onUploaded(String imageUrl, String localPath);
    }
}
