/*
 * Chooses a root directory for app files by storage type. When that root is writable, it lays out
 * a user folder plus tmp and app cache folders under Android/data, creating them. If the root is
 * empty or not writable, every path except rootPath stays null and isStorageOk returns false.
 */
package com.bririrex.app.sdk.utils.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

public class BaseStorage {
	public final static int TYPE_EMMC = 1;
	public final static int TYPE_EXTERNAL = 2;
	public final static int TYPE_PRIORITY_SPACE = 3;

	private String rootPath;
	private String androidDataPath;
	private String cacheTmpPath;
	private String cacheAppPath;
	private String userPath;
	private Context context;
	private boolean storageOk = false;
	
	public BaseStorage(Context context, int type){
		this.context = context;
		// TYPE_EXTERNAL without mounted external storage leaves rootPath null, so no paths are set
		// up.
		if(type == TYPE_EXTERNAL){
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
					.getExternalStorageState())) {
				rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}else if(type == TYPE_PRIORITY_SPACE){
			rootPath = context.getFilesDir().getAbsolutePath();
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
					.getExternalStorageState())) {
				String extrernalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				StatFs internalStatFs = new StatFs(rootPath);
				StatFs externalStatFs = new StatFs(extrernalPath);
				//如果外置SD卡的容量大于内置ROM的容量，那么使用SD卡存储
				if(externalStatFs.getTotalBytes() > internalStatFs.getTotalBytes()){
					rootPath = extrernalPath;
				}
			}
		}else{
			// TYPE_EMMC and any unrecognised type use the internal files directory.
			rootPath = context.getFilesDir().getAbsolutePath();
		}
		if(!TextUtils.isEmpty(rootPath)){
			if(!FileUtils.isWriteable(rootPath)) {
				return;
			}
			storageOk = FileUtils.isWriteable(rootPath);
			initPaths();
		}
	}
	
	private void initPaths(){
		// The folder name is the last two package segments in upper case, e.g. "com.example.app"
		// gives "EXAMPLE.APP"; names with fewer than three segments are used whole.
		String [] names = context.getPackageName().split("\\.");
		StringBuilder builder = new StringBuilder();
		if(names.length < 3){
			builder.append(context.getPackageName());
		}else{
			builder.append(names[names.length-2]).append(".");
			builder.append(names[names.length -1]);
		}
		userPath = new File(rootPath, builder.toString().toUpperCase()).getAbsolutePath();
		FileUtils.createIfNoExists(userPath);
		androidDataPath = new File(rootPath, "/Android/data/"+context.getPackageName()).getAbsolutePath();
		cacheTmpPath = new File(androidDataPath, "tmp").getAbsolutePath();
		cacheAppPath = new File(androidDataPath, "app").getAbsolutePath();
		
		FileUtils.createIfNoExists(cacheTmpPath);
		FileUtils.createIfNoExists(cacheAppPath);
		
	}
	public String getAndroidDataPath() {
		return androidDataPath;
	}
	public String getCacheAppPath() {
		return cacheAppPath;
	}
	public String getCacheTmpPath() {
		return cacheTmpPath;
	}
	public String getRootPath() {
		return rootPath;
	}
	/**
	 * Builds a new StatFs on each call, so the figures for rootPath are read fresh every time.
	 */
	public StatFs getSpaceInfo(){
		return new StatFs(rootPath);
	}
	public String getUserPath() {
		return userPath;
	}
	public boolean isStorageOk() {
		return storageOk;
	}
}
