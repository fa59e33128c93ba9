package com.lordenor.lib.net.gson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads JSON reply bodies into the declared type (fields the type lacks are skipped). Raw
 * ResponseBody replies are left to Retrofit's own converter. Request values (such as multipart
 * parts) that are already a RequestBody go as they are; others are written as JSON.
 */
public final class GsonConverterFactory extends Converter.Factory {
    private final ObjectMapper mMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static GsonConverterFactory create() {
        return new GsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == ResponseBody.class) {
            return null;
        }
        final JavaType javaType = mMapper.constructType(type);
        return (Converter<ResponseBody, Object>) body -> {
            try {
                return mMapper.readValue(body.charStream(), javaType);
            } finally {
                body.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return (Converter<Object, RequestBody>) value -> value instanceof RequestBody
                ? (RequestBody) value
                : RequestBody.create(mMapper.writeValueAsBytes(value), MediaType.parse("application/json; charset=UTF-8"));
    }
}
