/*
 * Adds shared device and session fields to each request: intercept encodes push id, device id, OS,
 * channel and, if non-empty, the login token as a form, appends the request's own body after an
 * ampersand and resends the whole as a URL-encoded POST. The response text is read once and
 * rewrapped in a new body with the same content type.
 */
package com.evvania.app.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.picture.UserManager;
import app.picture.common.DeviceInfo;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * <p>type: Http拦截器
 */
public class HttpInterceptor implements Interceptor {

    /**
     * A null body or a write failure gives an empty string, so a request with no body is sent with
     * text ending in a bare ampersand.
     */
    public static String bodyToString(final RequestBody body) {
        try {
            final Buffer buffer = new Buffer();
            if (body != null) {
                body.writeTo(buffer);
                return buffer.readUtf8();
            }
        } catch (final IOException e) {
        }
        return "";
    }

    @NonNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("pushId", DeviceInfo.getPushId());
        formBody.add("deviceId", DeviceInfo.getDeviceId());
        formBody.add("os", DeviceInfo.getOs());
        formBody.add("channel", DeviceInfo.getChannel());
        String token = UserManager.getToken();
        if (!TextUtils.isEmpty(token)) {
            formBody.add("token", token);
        }

        Request.Builder newRequest = request.newBuilder();
        String postBodyString = bodyToString(formBody.build());
        postBodyString += "&" + bodyToString(request.body());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postBodyString);
        // post() also sets the method, so the @GET calls in ApiService leave as POST too.
        newRequest.post(requestBody);
        newRequest.addHeader("Accept", "application/json");
        newRequest.addHeader("Accept-Language", "zh");

        Response response = chain.proceed(newRequest.build());
        MediaType contentType = response.body().contentType();
        // string() consumes the stream, which is why the body is rebuilt below.
        String resultString = response.body().string();
        //这里将新的数据返回给Retrofit
        Response.Builder result = response.newBuilder();
        result.body(ResponseBody.create(contentType, resultString));
        return result.build();
    }
}
