/*
 * Tracks and steers which network the Android process uses, offering checks for WiFi or cellular
 * connectivity and Rx streams that request a network from ConnectivityManager. A lazily created
 * singleton holds the ConnectivityManager and WifiManager. A static map records each
 * NetworkRequest with its callback, so an equal request is not registered twice and
 * unregisterNetworkCallback can release them all. Request streams subscribe on io and deliver on
 * the main thread, and they finish through the callback, which emits one Boolean and completes on
 * capability change, loss or unavailability. useNetwork first clears every registered callback,
 * then registers a new request.
 */
package com.lordenor.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lordenor.lib.utils.BaseUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class NetManagerImpl  {
    private static NetManagerImpl sNetManager = null;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private static final String TAG = "NetManagerImpl";
    private final static HashMap<NetworkRequest, NetworkCallback> sCallbacks = new HashMap<>();

    /**
     * The io subscribeOn, being nearest the source, decides where the emitter body runs; observers
     * get results on the main thread.
     */
    private <T> Observable<T> createObservableOnSubscribe(ObservableOnSubscribe<T> sub) {
        return Observable.create(sub)
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public NetManagerImpl() {
        // BaseUtils.getContext() must return a usable Context before the first getInstance() call.
        mConnectivityManager = (ConnectivityManager) BaseUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) BaseUtils.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Locks on the class so concurrent first calls create only one instance; after resetObj the
     * next call builds a new one.
     */
    public static NetManagerImpl getInstance() {
        synchronized (NetManagerImpl.class) {
            if (sNetManager == null) {
                sNetManager = new NetManagerImpl();
            }
            return sNetManager;
        }
    }

    /**
     * Returns null when an equal request is already in the map, so callers must handle null;
     * otherwise the new callback is stored under the request before it is handed to
     * ConnectivityManager.
     */
    private NetworkCallback networkCallback(ObservableEmitter<Boolean> emitter, NetworkRequest request, int[] types) {
        if (sCallbacks.containsKey(request)) {
            return null;
        }
        NetworkCallback networkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                //当前已经建立连接
                if (mConnectivityManager != null) {
                    // Binding the process routes its later sockets through this network rather
                    // than the default one.
                    mConnectivityManager.bindProcessToNetwork(network);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Emits false, then completes; after completion the emitter ignores further
                // signals, so only the first of loss, unavailability or capability change reaches
                // the subscriber.
                emitter.onNext(false);
                emitter.onComplete();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                // True if the network has any of the requested transports: for types {CELLULAR,
                // WIFI} on a WiFi network, the first check is false and the second true, so the
                // loop breaks and true is emitted.
                boolean has = false;
                for (int type : types) {
                    has = networkCapabilities.hasTransport(type);
                    if (has) {
                        break;
                    }
                }
                emitter.onNext(has);
                emitter.onComplete();
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                emitter.onNext(false);
                emitter.onComplete();
            }
        };
        sCallbacks.put(request, networkCallback);
        return networkCallback;
    }

    /**
     * Forgets all stored callbacks and the singleton without calling ConnectivityManager, so the
     * next getInstance() starts with an empty map.
     */
    public static void resetObj() {
        sCallbacks.clear();
        sNetManager=null;
    }


    /**
     * Unregisters inside the subscription and only then emits true, so anything chained after it
     * runs with the map already empty.
     */
    public Observable<Boolean> clearAllNetConfig() {

        return createObservableOnSubscribe(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
                unregisterNetworkCallback();
                emitter.onNext(true);
                emitter.onComplete();
            }
        });


    }

    public String getWiFiSSID() {
        String ssid = null;
        // From Android P the SSID comes from WifiManager; earlier versions read the active
        // network's extra info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            if (info != null && info.getSSID() != null) {
                // Quotes are stripped, so a reported "\"Home\"" becomes Home; the placeholder
                // containing unknown ssid, given when the SSID cannot be read, becomes null.
                ssid = info.getSSID().replace("\"", "");
                if (ssid.contains("unknown ssid")) {
                    ssid = null;
                }
            }
        } else {
            ConnectivityManager connectivityManager = mConnectivityManager;
            NetworkInfo activeNetInfo;
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {

                if (activeNetInfo.isConnected() && activeNetInfo.getExtraInfo() != null) {
                    ssid = activeNetInfo.getExtraInfo().replace("\"", "");
                }
            }
        }
        return ssid;
    }


    /**
     * Uses the legacy NetworkInfo type of the active network; false when there is no active
     * network.
     */
    public boolean isMobile() {
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks the active network's transports; false when there is no active network or its
     * capabilities are unavailable.
     */
    public boolean isMobileQ29() {
        Network network = mConnectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isWifi() {
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isWifiQ29() {
        Network network = mConnectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * 测试WiFi是否畅通可用
     */
    public Observable<Boolean> requireUseWiFi() {
        // Emits true without requesting anything in three cases: below Android M, when neither
        // WiFi nor cellular is active, or when an equal WiFi request is already registered.
        // Otherwise the answer comes later from the callback.
        return createObservableOnSubscribe(emitter -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                int[] caps = null;
                if (isMobileQ29() || isWifiQ29()) {
                    caps = new int[]{
                            NetworkCapabilities.TRANSPORT_WIFI
                    };
                    for (int i : caps) {
                        builder.addTransportType(i);
                    }
                    NetworkRequest build = builder.build();
                    NetworkCallback callback = networkCallback(emitter, build, caps);
                    if (mConnectivityManager != null) {
                        if (callback == null) {
                            emitter.onNext(true);
                            emitter.onComplete();
                            return;
                        }
                        // The callback emits true once the granted network's capabilities include
                        // WiFi, or false on loss or unavailability.
                        mConnectivityManager.requestNetwork(build, callback);
                    } else {
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                } else {
                    //没有网络
                    emitter.onNext(true);
                    emitter.onComplete();
                }
            } else {
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }


    /**
     * Unregisters every callback, then drops both managers, so this instance keeps no manager
     * afterwards; resetObj lets getInstance create a fresh one.
     */
    public void reset() {
        unregisterNetworkCallback();
        mConnectivityManager = null;
        mWifiManager = null;
    }

    public void unregisterNetworkCallback() {
        // Locks the static map while walking it; entries are unregistered only while a
        // ConnectivityManager is held, but the map is cleared either way.
        synchronized (sCallbacks) {
            for (Map.Entry<NetworkRequest, NetworkCallback> request : sCallbacks.entrySet()) {
                if (mConnectivityManager != null) {
                    mConnectivityManager.unregisterNetworkCallback(request.getValue());
                }
            }
            sCallbacks.clear();
        }
    }

    /**
     * 设置网络环境
     *
     * @return 是否成功
     */
    public Observable<Boolean> useNetwork(int netType) {
        return clearAllNetConfig().flatMap(new Function<Boolean, ObservableSource<? extends Boolean>>() {
            @Override
            public ObservableSource<? extends Boolean> apply(Boolean aBoolean) throws Throwable {
                return createObservableOnSubscribe(emitter -> {
                    int[] caps;
                    NetworkCallback networkCallback;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        caps = null;
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        // With no active WiFi or cellular network, caps stays null and false is
                        // emitted.
                        if (isMobileQ29() || isWifiQ29()) {
                            switch (netType) {
                                // For netType TYPE_WIFI, a request is built only when WiFi is not
                                // active, and it then asks for a cellular network with internet;
                                // when WiFi is already active, caps stays null and false is
                                // emitted.
                                case ConnectivityManager.TYPE_WIFI:
                                    if (!isWifiQ29()) {
                                        //没有wifi，使用移动网络
                                        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                                        caps = new int[]{
                                                NetworkCapabilities.TRANSPORT_CELLULAR
                                        };
                                    }
                                    break;
                                // Value 2 asks for internet over cellular or WiFi; a network with
                                // either transport satisfies the request, and the callback emits
                                // true for it.
                                case 2:
                                    //添加网络具有的功能
                                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                                    caps = new int[]{
                                            NetworkCapabilities.TRANSPORT_CELLULAR,
                                            NetworkCapabilities.TRANSPORT_WIFI
                                    };
                                    break;
                                // Any other netType, such as TYPE_MOBILE, requests a WiFi
                                // transport with no internet capability added.
                                default:
                                    caps = new int[]{
                                            NetworkCapabilities.TRANSPORT_WIFI
                                    };
                                    break;
                            }
                        }
                        if (caps != null) {
                            for (int cap : caps) {
                                builder.addTransportType(cap);
                            }
                            NetworkRequest build = builder.build();
                            // The map was just cleared by clearAllNetConfig, so a request stored
                            // by an earlier call is not found here.
                            networkCallback = networkCallback(emitter, build, caps);
                            if (mConnectivityManager != null) {
                                mConnectivityManager.requestNetwork(build, networkCallback);
                            } else {
                                emitter.onNext(false);
                                emitter.onComplete();
                            }
                        } else {
                            emitter.onNext(false);
                            emitter.onComplete();
                        }
                    } else {
                        // Below Android M no request is made and true is emitted.
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                });
            }
        });
    }

}
