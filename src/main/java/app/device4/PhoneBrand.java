/*
 * Keeps a static list of brand and model pairs read from the "support_media_codec_model" asset,
 * one JSON object per line, and answers whether a given pair is in that list. Loading must come
 * before isSupported, which otherwise finds an empty list.
 */
package app.device4;

import android.content.Context;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 可以支持解码的机型
 */
public class PhoneBrand {
    private static String TAG = "VPhoneBrand";
    /**
     * Shared by all callers and only ever added to; each call to loadSupportedModels appends
     * again, so a second load doubles the entries.
     */
    public static final ArrayList<PhoneBrand> supportedModels = new ArrayList<>();
    public String model;
    public String brand;
    
    /**
     * Cleared when the constructor's line fails to parse as JSON, so loadSupportedModels skips
     * that line.
     */
    private boolean supported;
    
    public PhoneBrand(){
        this.supported = true;
    }
    
    public PhoneBrand(String str) {
        this.supported = true;
        VLog.v(TAG, "jsonStr="+str);
        try {
            JSONObject obj = new JSONObject(str);
            brand = obj.optString("brand");
            // optString gives "" for a missing key, so a line lacking a brand or model is still
            // kept but can never match, since isSupported rejects empty arguments.
            model = obj.optString("model");
        }catch (Exception e) {
            supported = false;
        }

        VLog.v(TAG, toString());
    }

    @Override
    public String toString() {
        return "VPhoneBrand{" +
                "model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                '}';
    }
    
    /**
     * 从assets 目录下配置文件
     */
    public static void loadSupportedModels(Context context) {
        VLog.i(TAG, "init:support_media_codec_model");
        BufferedReader br =null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("support_media_codec_model")));
            String str = null;
            PhoneBrand brand = null;
            while( (str = br.readLine())!=null){
                brand = new PhoneBrand(str);
                if(brand.supported) {
                    supportedModels.add(brand);
                }
            }
        } catch (IOException e) {
            // A read error stops the loop; the lines already read stay in the list.
            VLog.e(TAG, e);
        } finally {
            IoUtils.closeSilently(br);
        }
    }
    
    /**
     * 判断是否可以支持解码
     */
    public static boolean isSupported(String brand, String model) {
        if(StringUtils.isEmpty(brand)||StringUtils.isEmpty(model))
            return false;
        VLog.v(TAG, "brand="+brand+",model="+model);
        for (PhoneBrand phoneBrand : supportedModels) {
            // The match is exact and case-sensitive on both brand and model.
            if(brand.equals(phoneBrand.brand)&&model.equals(phoneBrand.model)) {
                return true;
            }
        }
        
        return false;
    }
}
