/*
 * Retrofit converter factory that handles every request and response body type with the app's own
 * Gson converters. Each converter is built from the shared Gson and the TypeAdapter looked up for
 * that exact type; TsApplication passes in a Gson that skips Bitmap fields.
 */
package com.evvania.app.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands Retrofit the app's own Gson converters.
 */
public final class TsGsonConverterFactory extends Converter.Factory {
    public final Gson gson;

    public TsGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returns a converter for every type and never null, so Retrofit never reaches any factory
        // after this one.
        return new TsGsonResponseBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return new TsGsonRequestBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }
}
