package com.bririrex.app.sdk.utils;

public interface VCallBack {
    Object callBack(Object obj);
}
