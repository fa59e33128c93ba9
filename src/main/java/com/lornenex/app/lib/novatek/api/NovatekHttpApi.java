package com.lornenex.app.lib.novatek.api;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * The camera's HTTP command API: GET /?custom=1&amp;cmd=N[&amp;par=..][&amp;str=..] answered in
 * XML, and the firmware upload as a multipart POST (the part's key carries its name and file
 * name).
 */
public interface NovatekHttpApi {
    @GET("/")
    Observable<ResponseBody> queryDevice(@QueryMap Map<String, Object> params);

    @Multipart
    @POST("/")
    Observable<ResponseBody> uploadOta(@PartMap Map<String, Object> parts);
}
