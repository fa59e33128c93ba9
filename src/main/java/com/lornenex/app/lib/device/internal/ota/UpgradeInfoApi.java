/*
 * Declares a Retrofit service with one call that fetches firmware upgrade info as an RxJava stream
 * of a wrapped DeviceVersionInfo result.
 */
package com.lornenex.app.lib.device.internal.ota;

import com.lornenex.app.lib.device.module.DeviceVersionInfo;
import com.lornenex.app.lib.device.module.ResultInfo;

import io.reactivex.rxjava3.core.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface UpgradeInfoApi {
    String HOST = "ota.example";

    /**
     * Because the URL is absolute, Retrofit uses it as is; each map entry becomes a query
     * parameter.
     */
    @GET("https://ota.example/firmware/getUpgradeInfo")
    Observable<ResultInfo<DeviceVersionInfo>> getUpgradeInfo(@QueryMap Map<String, Object> map);

}
