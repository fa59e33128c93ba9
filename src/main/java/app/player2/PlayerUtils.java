/*
 * Static helpers for the player: dp to pixel conversion, full display size, saving a bitmap as
 * JPEG, and checking whether a thumbnail can be made from a video.
 */
package app.player2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.videolan.libvlc.Util;

public class PlayerUtils {
	
	private static String tag = "VPlayerUtil";
	
	/**
	 * 单位dip转换成像素px
	 * 
	 */
	public static int dipToPx(Context context,float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 is 27.5, giving
		// 28.
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * Helper to get the display metrics.
	 */
	public static DisplayMetrics getRealDisplayMetrics(Context context) {
		// Before API 17 the resource metrics are returned; later, only width and height are filled
		// from the display's real size, leaving the other fields at their defaults.
		if (!Util.isJelly_Bean_Mr1OrLater()) {
			return context.getResources().getDisplayMetrics();
		}

		final DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		metrics.widthPixels = size.x;
		metrics.heightPixels = size.y;
		return metrics;
	}
	
	  /**
     * save bitmap to a JPEG file, the bitmap is recycled afterwards
     */
    public static boolean saveBitmap(Bitmap bitmap, String location) {

        boolean saved = true;
        
        // Null or recycled input returns false without recycling anything.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        
        BufferedOutputStream os = null;
        
        try {
            // make path str
            String path = location;
            // make file
            File file = new File(path);
            // save
            os = new BufferedOutputStream(new FileOutputStream(file));
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        } catch (Exception e) {
            saved = false;
            VLog.e(tag,e);
        } finally {
            // The bitmap is recycled even when saving fails, so callers must not use it
            // afterwards.
            bitmap.recycle();
            IoUtils.closeSilently(os);
        }
        return saved;
    }
	
	/**
	 * 检查能否为视频生成缩略图
	 */
	public static boolean hasVideoThumbnail(String videoPath){
		try {
			// Strips the file scheme so a URI string becomes a path; the micro thumbnail is
			// recycled at once since only its existence matters, and any exception counts as no
			// thumbnail.
			Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail((videoPath.replace("file://", "")),MediaStore.Video.Thumbnails.MICRO_KIND);
			if(thumbBitmap != null){
				thumbBitmap.recycle();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
