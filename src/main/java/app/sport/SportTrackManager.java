/*
 * Service that keeps in memory the motion tracks from TrackManager's track database and matches a
 * video to the track recorded by the same device over the same time span. The list must be loaded
 * by onStart3 or refreshMotionTracks before lookups return anything. It also fetches watermark
 * packages: loadWatermarks runs requestWatermarkPage on a pool thread, which on an HTTP 200 stores
 * the list and starts cleanAndDownloadWatermarks on another thread, and that thread calls
 * downloadWatermark for each entry in turn. The tarExtracted field is shared between
 * downloadWatermark and its listener.
 */
package app.sport;

import android.content.Context;

import com.bririrex.app.sdk.bz.ddsport.model.WatermarkRes;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.vod.model.VallafenMsg;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.core.AppServices;
import listeners.DownloadListener;
import app.download.http.HttpDownloader;
import app.media.DeviceRecord;
import app.media.MediaItem;
import app.nao.TrackProvider;
import app.serverapi.ApiUrls;
import app.service.BaseService;
import app.status.StorageManager;
import app.track2.TrackManager;
import errors.CodeException;
import com.github.kevinsawicki.http.HttpRequest;

public class SportTrackManager extends BaseService {
    /**
     * Reset before each watermark download, set by the listener after a successful untar and
     * returned by downloadWatermark.
     */
    private boolean tarExtracted;
    public static class EmptyHolder {}
    public EmptyHolder helper;
    /**
     * Replaced as a whole by each database query rather than changed in place.
     */
    private List<MotionTrack> motionTracks = new ArrayList<MotionTrack>();
    public List<WatermarkRes> watermarkList;

    public SportTrackManager(Context context) {
        super(context);
    }

    /**
     * 查找视频开始时间所在的MotionTrack信息
     * 
     * @param videoInfo
     * @return
     */
    public MotionTrack getTrackForVideo(MediaItem videoInfo) {
        if (videoInfo == null) {
            return null;
        }
        // Files whose name contains "f_sport_", or items of type 6, are never matched to a track.
        if (FileUtils.getFileName(videoInfo.path).contains("f_sport_") || videoInfo.type == 6) {
            return null;
        }
        long startTime = videoInfo.createTime;
        // albumId is used as the DeviceRecord id, and that record's bssid limits the search to
        // tracks from the same device.
        int mediaType = videoInfo.albumId;
        if (this.motionTracks == null || this.motionTracks.size() == 0) {
            VLog.v(tag, "tracks = " + (motionTracks == null));
            return null;
        }
        DeviceRecord bean = DeviceRecord.findById(mediaType);
        if (bean != null)
            return findMotionTrackByTime(startTime, bean.bssid);
        else 
            return null;
    }

    /**
     * 获取最接近时间的MotionTrack
     * 
     * @param startTime
     * @param devBssid
     * @return
     */
    public MotionTrack findMotionTrackByTime(long startTime, String devBssid) {
        if (StringUtils.isEmpty(devBssid) || motionTracks.isEmpty()) {
            VLog.v(tag, "findMotionTrackByTime:" + motionTracks.isEmpty());
            return null;
        }
        for (Iterator<MotionTrack> iter = motionTracks.iterator(); iter.hasNext();) {
            MotionTrack track = iter.next();
            VLog.v(tag, "findMotionTrackByTime: time=" + startTime + " " + track.toString());
            // 判断是否同一个bssid
            if (devBssid.equals(track.devBssid)) {
                // The window is inclusive and totalTime is scaled by 1000L in long arithmetic:
                // createTime 1000000 and totalTime 60 match start times from 1000000 to 1060000.
                // The first matching track in list order wins.
                if (track.createTime <= startTime && startTime <= track.createTime + track.totalTime * 1000L) {
                    return track;
                }
            }
        }
        return null;
    }

    @Override
    public void onStart3() {
        // Loads the full track list from the database when the service starts.
        motionTracks = TrackManager.getDefault().trackDb.queryAll();
        VLog.v(tag, "TrackList initData");
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void createSample() {

    }
    
    /**
     * 接口获取片头水印图片包链接
     * @param pageNum
     * @param pageSize
     */
    private void requestWatermarkPage(int pageNum, int pageSize) {
		String requestUrl = ApiUrls.QUERY_WATERMARK_URL;
		HttpRequest req = HttpRequest.post(String.format(requestUrl));
		req.contentType("application/json");
		String cookie = AppServices.getInstance().accountService.cookie;
		// The account service's cookie is sent so the server can identify the signed-in user.
		req.header("Cookie", cookie);

		try {
			JSONObject param = new JSONObject();
			param.put("page_num", pageNum);
			param.put("page_size", pageSize);
			req.send(param.toString());
			int code = req.code();
			String rstStr = req.body();
			VLog.v(tag, String.format("", String.format(requestUrl), rstStr + code));
			// Only a 200 response is parsed; it replaces watermarkList and starts the downloads. A
			// network or JSON error is logged and leaves the previous list in place.
			if (code == 200) {
				watermarkList = JsonUtils.toObjectList(VallafenMsg.omapper,
						rstStr, ArrayList.class, WatermarkRes.class);
				cleanAndDownloadWatermarks();
			}
		} catch (Exception e) {
			VLog.e(tag, e);
		}
	}
    /*
     * 加载片头水印图片包链接
     */
    public void loadWatermarks() {
    	// Once a non-empty list is held, later calls do nothing; a null or empty list triggers a
    	// new request for the first page of 20 entries.
    	if (watermarkList != null && !watermarkList.isEmpty()) {
			return;
		}
    	 VThreadPool.start(new VRunnable("queryWatermarkasy_thread") {
             @Override
             public void vrun() {
            	 AppServices.getInstance().sportTrackManager.requestWatermarkPage(1, 20);
             }
         });
	}
    private void cleanAndDownloadWatermarks() {
		if (watermarkList == null || watermarkList.isEmpty()) {
			return;
		}
		VRunnable vrun = new VRunnable("do_clean_and_download_live") {
			@Override
			public void vrun() {
				boolean hasWatermark = false;
				// Entries are downloaded one by one with a 300 ms pause between them, and
				// hasWatermark becomes true if any of them succeeds.
				for (WatermarkRes livePhoto : watermarkList) {
					tarExtracted = false;
					boolean success = downloadWatermark(livePhoto.path);
					if (!hasWatermark && success)
						hasWatermark = true;
					TimeUtils.sleep(300L);
				}
				// 通知片头水印图片已就绪
				if (hasWatermark)
					dispatchMessage(18874385, null);
			}
		};
		vrun.start();
	}
    /**
     * 下载片头图片
     * 
     * @param fileUrl
     * @return
     */
    public boolean downloadWatermark(String fileUrl) {
        DownloadListener downloadList = new DownloadListener() {

			@Override
			public void onSuccess(String path) {
				File tmpFile = new File(path);
	            // A result under 100 bytes is treated as a failed download and deleted, which
	            // leaves tarExtracted false.
	            if (tmpFile.length() < 100) {
	                tmpFile.delete();
	                VLog.e(tag, path + " file length exception.");
	                return;
	            }
	            String tmpPath = path + "";

	            VLog.v(tag, "onFinish url=" + path + "  " + tmpPath);
	            tmpFile.renameTo(new File(tmpPath));
	            // The package is untarred into the template directory; a failure deletes the
	            // archive, and a success marks tarExtracted.
	            boolean ret = CommonUtil.unTar(tmpPath, StorageManager.templateDir, true);
	            if (!ret) {
	                FileUtils.deleteFile(tmpPath);
	                VLog.e(tag, path + " unTar fail. delete it.");
	            } else {
	            	tarExtracted = true;
	            }
			}

			@Override
			public void onCancel(String newUrl) {
				
			}

			@Override
			public void onProgress(long downedSize) {
				
			}

			@Override
			public void onStart(long fileSize) {
				
			}

			@Override
			public void onError(CodeException e) {
				VLog.e(tag, " file download error" + e);
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		};
        String requestFileName = FileUtils.getUrlFileName(fileUrl);
        String watermarkDorectoryPath = StorageManager.templateDir + requestFileName;
        File outFolderFile = new File(watermarkDorectoryPath);
        // A folder already named after the URL's file name counts as downloaded, so true is
        // returned without any network access.
        if (outFolderFile.exists()) {
            VLog.v(tag, "outFolderFile.exists() = true");
            return true;
        }

        HttpDownloader downloader = new HttpDownloader();
        try {
            downloader.download(fileUrl, outFolderFile, downloadList, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true only if the listener ran and extracted the package before download
        // returned; an IOException leaves the reset value false.
        return tarExtracted;
    }

	public void refreshMotionTracks() {
		// On the main thread the database query is moved to a background thread and the list is
		// swapped in later; on any other thread it runs at once.
		if (SystemUtils.isInMainThread()) {
			VRunnable vrun = new VRunnable("updateMotionTrack") {
				@Override
				public void vrun() {
					TrackProvider trackProviderDb = TrackManager.getDefault().trackDb;
					motionTracks = trackProviderDb.queryAll();
				}
			};
			vrun.start();
		} else {
			TrackProvider trackProviderDb = TrackManager.getDefault().trackDb;
			motionTracks = trackProviderDb.queryAll();
		}
	}
  
}
