/*
 * Retrofit converter that reads a response body as text, parses it once as a raw JsonData and
 * posts a UserLogoutOK event on the EventBus when the code is 3040, then feeds the same text to
 * the TypeAdapter to build the result.
 */
package com.evvania.app.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.evvania.app.entity.JsonData;
import com.evvania.app.event.UserLogoutOK;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;

public final class TsGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public TsGsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // The body can be read only once, so the text is kept for both the code check and the
        // typed parse.
        String result = value.string();
        JsonData jsonData = gson.fromJson(result, JsonData.class);
        //返回3040（用户登出）时通知登出
        if (jsonData.getCode() == 3040) {
            EventBus.getDefault().post(new UserLogoutOK());
        }

        MediaType contentType = value.contentType();
        // charset(UTF_8) falls back to UTF-8 when the content type names none; the null check
        // covers a missing content type.
        Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : null;
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes(charset));
        InputStreamReader reader = new InputStreamReader(bais, charset);
        JsonReader jsonReader = gson.newJsonReader(reader);
        try {
            return adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
