/*
 * Manages a resource pack kept on external storage under tmp/resource in the app's data folder,
 * plus a saved colour. At start-up, init() first promotes a pack staged in new_resource into
 * old_resource, recording its subfolder name in the "resource" shared preferences. Then
 * createSample() loads the navigation bar background from the current pack and reads the stored
 * updateColor. parseColor() turns colour strings in 0x or # form into ARGB ints.
 */
package app.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;

import app.config.base.DefaultConfig;
import app.download.http.HttpDownloader;
import app.service.BaseService;
import app.status.StorageManager;

/**
 * 资源更新器：管理导航栏背景、颜色等可更新的资源。
 */
public class ResourceUpdater extends BaseService {
    private final static String tag ="a";

    /**
     * 默认的Drawable导航条背景
     */
    public Drawable navBarBackground;

    public boolean autoRefresh;

    private SharedPreferences prefs;

    /**
     * 保存的更新颜色
     */
    public String updateColor;

    /**
     * createSample() runs from here and reads this.context, so it relies on super(context) having
     * stored it.
     */
    public ResourceUpdater(Context context){
        super(context);
        createSample();
    }

    /**
     * 格式化为#开头的颜色字符串，超过6位时去掉前两位
     */
    private String formatColor(String color){
        if(color.length()>6){
            VLog.v(tag,"format color = #"+color.substring(2,color.length()));
            return "#"+color.substring(2,color.length());
        }
        VLog.v(tag,"format color = #"+color);
        return "#"+color;
    }

    /**
     * 将0x开头的16进制颜色字符串解析为整数值
     */
    private int parseHexColor(String hexColor){
        int s=0;
        for(int i =2;i<hexColor.length();i++){
            char c = hexColor.charAt(i);
            // Maps lowercase a-f to uppercase so the second switch needs only one letter case.
            // Digits and other characters pass through unchanged.
            switch (c){
                case '0':
                    c = '0';
                    break;
                case '1':
                    c = '1';
                    break;
                case '2':
                    c = '2';
                    break;
                case '3':
                    c = '3';
                    break;
                case '4':
                    c = '4';
                    break;
                case '5':
                    c = '5';
                    break;
                case '6':
                    c = '6';
                    break;
                case '7':
                    c = '7';
                    break;
                case '8':
                    c = '8';
                    break;
                case '9':
                    c = '9';
                    break;
                case 'a':
                    c = 'A';
                    break;
                case 'b':
                    c = 'B';
                    break;
                case 'c':
                    c = 'C';
                    break;
                case 'd':
                    c = 'D';
                    break;
                case 'e':
                    c = 'E';
                    break;
                case 'f':
                    c = 'F';
                    break;
            }
            switch (c){
                case '0':
                    s = s * 16 +0;
                    break;
                case '1':
                    s = s * 16 +1;
                    break;
                case '2':
                    s = s * 16 +2;
                    break;
                case '3':
                    s = s * 16 +3;
                    break;
                case '4':
                    s = s * 16 +4;
                    break;
                case '5':
                    s = s * 16 +5;
                    break;
                case '6':
                    s = s * 16 +6;
                    break;
                case '7':
                    s = s * 16 +7;
                    break;
                case '8':
                    s = s * 16 +8;
                    break;
                case '9':
                    s = s * 16 +9;
                    break;
                case 'A':
                    s = s * 16 +10;
                    break;
                case 'B':
                    s = s * 16 +11;
                    break;
                case 'C':
                    s = s * 16 +12;
                    break;
                case 'D':
                    s = s * 16 +13;
                    break;
                case 'E':
                    s = s * 16 +14;
                    break;
                case 'F':
                    s = s * 16 +15;
                    break;
                default:
                    throw new NumberFormatException();
            }
        }
        VLog.v(tag,"parse color = "+s);
        return s;
    }

    /**
     * Copies only the direct entries of sourceDir into targetDir, by name, and only when both
     * already exist as directories. Otherwise it does nothing.
     */
    private void copyDirectory(String sourceDir,String targetDir){
        File sourcePath = new File(sourceDir);
        File targetPath = new File(targetDir);
        if(sourcePath.exists()&&sourcePath.isDirectory()
                &&targetPath.exists()&&targetPath.isDirectory()){
            File[] files = sourcePath.listFiles();
            if(files.length>0){
                for(File file:files){
                    VLog.v(tag,"file = "+sourceDir+File.separator+file.getName()
                            +", target file = "+targetDir+File.separator+file.getName());
                    FileUtils.copyFile(sourceDir+File.separator+file.getName(),targetDir+File.separator+file.getName());
                }
            }
        }
    }

    @Override
    public void createSample() {
        DefaultConfig defConfig = new DefaultConfig();
        HttpDownloader downloadManager = new HttpDownloader();
        String root = StorageManager.getStorageRoot()+"/Android/data/"+this.context.getPackageName()+"/tmp/resource"+"/old_resource/"+getOldResDir()+"/";
        // When the current pack folder is absent, navBarBackground keeps its previous value, which
        // is null on the first call.
        if(new File(root).exists()){
            // Screen width in dp, rounded: 1080 pixels at density 3.0 gives 1080/3 + 0.5 = 360.5,
            // truncated to 360. loadThumbnail() converts it back to 1080 pixels, so the image
            // spans the screen width by 48 dp.
            int statusBarHeight = (int)( ((float)context.getResources().getDisplayMetrics().widthPixels)/context.getResources().getDisplayMetrics().density + 0.5f);;
            navBarBackground = loadThumbnail(this.context, root + "navBar_background.png", statusBarHeight, 48);
        }
        prefs = context.getSharedPreferences("resource", Context.MODE_PRIVATE);
        updateColor = prefs.getString("updateColor", "");
    }

    /**
     * 按dp尺寸加载图片缩略图
     */
    public Drawable loadThumbnail(Context context, String path, int width, int height)
    {
        Bitmap  bitmap = ImgUtils.getImageThumbnail(path, (int)(width * context.getResources().getDisplayMetrics().density + 0.5f),
                (int)(height * context.getResources().getDisplayMetrics().density + 0.5f));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * At start-up: a resource pack downloaded during the last run replaces the old one, and the
     * current pack is loaded again.
     */
    public void init() {
        updateResources();
        createSample();
    }

    /**
     * 用新资源替换旧资源
     */
    public void updateResources(){
        String root = StorageManager.getStorageRoot()+"/Android/data/"+this.context.getPackageName()+"/tmp/resource/";
        // Without ddpai_resource the current pack is removed too, so createSample() then finds no
        // background to load.
        if(!new File(root+"ddpai_resource/").exists()){//没有资源包,放弃更新
            FileUtils.DeleteFolder(root + "old_resource/", null);
            return;
        }
        File newResFile = new File(root+"new_resource/");
        File oldResFile = new File(root+"old_resource/");
        //清空old_resource文件夹
        if(newResFile.exists()&&oldResFile.exists()&&FileUtils.DeleteFolder(root+"old_resource/",null)) {
            String newResDir = getNewResTempDir();
            if(new File(root+"old_resource/"+newResDir).mkdirs()){
                prefs = context.getSharedPreferences("resource", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Written before the copy so the next createSample() looks in the folder just
                // created. apply() saves asynchronously.
                editor.putString("oldResDir", newResDir);//更新旧资源目录置为新资源目录
                editor.apply();
                copyDirectory(root+"new_resource/"+newResDir,root+"old_resource/"+newResDir);
                FileUtils.DeleteFolder(root+"new_resource/",null);//删除new_resource文件夹
            }
        }
    }

    public String getOldResDir(){
        prefs = context.getSharedPreferences("resource", Context.MODE_PRIVATE);
        return prefs.getString("oldResDir", "");
    }

    public String getNewResTempDir(){
        prefs = context.getSharedPreferences("resource", Context.MODE_PRIVATE);
        return prefs.getString("newResTempDir", "");
    }

    /**
     * Tests only that the old_resource folder exists, not that it holds any files.
     */
    public boolean hasOldResource(){
        String root = StorageManager.getStorageRoot()+"/Android/data/"+this.context.getPackageName()+"/tmp/resource/";
        return new File(root+"old_resource/").exists();
    }

    @Override
    public void onStart3(){
    }

    @Override
    public void onRelease() {
    }

    /**
     * 解析颜色字符串，支持0x和#开头的格式，否则返回默认颜色
     */
    public int parseColor(String color){
        if(color.startsWith("0x")){
            return Color.parseColor(formatColor(String.format("%08x", parseHexColor(color))));
        }else if(color.startsWith("#")){
            return Color.parseColor(color);
        }else{
            return Color.argb(255, 243, 104, 88);
        }
    }
}
