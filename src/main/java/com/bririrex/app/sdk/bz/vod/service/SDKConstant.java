/*
 * Holds event codes, each a distinct power of two from 2 to 512, and a per-product list of the
 * codes that are supported. The list is empty until initEvents runs, so before then isSuportEvent
 * answers false for every code.
 */
package com.bririrex.app.sdk.bz.vod.service;

import app.core.AppConfig;

public class SDKConstant {
    //跳转购买摄像头页面
    public static final int GoToBuyCamera = 2;
    //跳转消息推送列表
    public static final int MessageListJump = 4;
    //通过消息推送来碰撞跳转车辆状况
    public static final int CollisionMessageJump = 8;
    //连接摄像头成功
    public static final int ConnectCameraSuccess = 16;
    //ap模式到stationMode
    public static final int APModeToStationMode = 32;
    //stationMode到ap模式
    public static final int StationModeToAPMode = 64;
    //抓拍模式
    public static final int Capture = 128;
    // 回到MainShow界面
    public static final int MainShow = 256;
    public static final int SdkExit = 512;


    private static int[] suportEvents = new int[0];
    /**
     * Picks the supported list from AppConfig.productType: one product gets every code except
     * CollisionMessageJump, another gets only ConnectCameraSuccess, and any other type keeps the
     * current list.
     */
    public static void initEvents(){
        if(AppConfig.productType == AppConfig.ProductType.Custom_ami_app){
            suportEvents = new int[]{
                    GoToBuyCamera,
                    MessageListJump,
                    ConnectCameraSuccess,
                    APModeToStationMode,
                    StationModeToAPMode,
                    Capture,
                    MainShow,
                    SdkExit
            };
        }else if(AppConfig.productType == AppConfig.ProductType.Custom_suning_app){
            suportEvents = new int[]{
                    ConnectCameraSuccess
            };
        }
    }

    /**
     * Compares whole values, so a combined code such as 2|4 = 6 is not supported even when both 2
     * and 4 are.
     */
    public static boolean isSuportEvent(int event){
        for(int e : suportEvents){
            if(e == event)
                return true;
        }
        return false;
    }
}
