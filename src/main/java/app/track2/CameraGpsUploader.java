/*
 * Uploads zipped track archives from the track cache folder to the server whenever the phone
 * reports an internet connection. msgArrival reacts to PHONE_INTERNET_CONNECTED by starting a
 * background runnable, guarded by the uploading flag, that runs uploadPendingFiles. That method
 * walks each device subfolder, uses classifyZipFile to pick an upload type, builds a remote path
 * from the device id and the date in the file name, and waits on an UploadResult until upload
 * marks it finished. onRelease must run before takeNewMessages, because it creates commonMsgNao
 * and registers this listener.
 */
package app.track2;

import android.content.Context;

import app.account.AccountService;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.nao.AlbumNao;
import app.nao.ChatNao;
import app.nao.CommentNao;
import app.nao.CommonMsgNao;
import app.nao.DeviceNao;
import app.nao.FeedNao;
import app.nao.ResourceNao;
import app.nao.ShareNao;
import app.nao.TrackNao;
import app.nao.UserNao;
import app.service.BaseService;
import app.service.MsgListener;
import app.serverapi.ServerApiConfig;
import app.status.StorageManager;
import app.download.http.FileUploader;
import errors.CodeException;
import listeners.UploadCallback;

import com.bririrex.app.sdk.bz.paiyouq.model.CommonMsg;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CameraGpsUploader extends BaseService implements MsgListener {
	/**
	 * Set under the lock inside the upload runnable and cleared when the scan ends; msgArrival
	 * also reads it so it does not start a second run.
	 */
	private volatile boolean uploading = false;
	public CommonMsgNao commonMsgNao;

	public CameraGpsUploader(Context context, AccountService fileCenter) {
		super(context);
	}

	public static int classifyZipFile(File file) {
		if (!file.getName().endsWith(".zip")) {
			return -1;
		}

		// Strips .zip and splits at @. Exactly two parts are required, so a name with no @ or with
		// a second @ is rejected.
		String[] name = file.getName().replace(".zip", "").split("@");
		if (name == null || name.length != 2) {
			return -1;
		}

		// The first part must be 14 digits, an underscore, then 1 to 8 digits; uploadPendingFiles
		// later reads the first 14 characters as year, month and day.
		if (!Pattern.compile("([0-9]{14})_([0-9]{1,8})").matcher(name[0]).matches()) {
			return -1;
		}

		File dir = file.getParentFile();
		// The id part is checked against groups of 8, 4, 4, 4 and 12 characters joined by hyphens.
		if (!Pattern.compile("([0-9]{8})-([0-9, a-z, A-Z]{2})([0-9, a-z, A-Z]{2})-"
				+ "([0-9, a-z, A-Z]{4})-([0-9, a-z, A-Z]{2})([0-9, a-z, A-Z]{2})-"
				+ "([0-9, a-z, A-Z]{4})([0-9, a-z, A-Z]{8})").matcher(name[1]).matches()) {

			// The extension of the parent folder's name is the key for lookupDeviceId. When it
			// resolves, the file is renamed to carry the resolved id so a later scan sees it, but
			// this call still returns 2.
			String tmpMac = FileUtils.getFileExtension(dir.getName());
			String finalMac = AppServices.getInstance().deviceManager.lookupDeviceId(tmpMac);
			if (finalMac != null) {
				file.renameTo(new File(file.getParent(), name[0] + "@" + finalMac + ".zip"));
			}
			return 2;
		}

		// The choice between 0 and 1 selects upload type 5 or 7 in uploadPendingFiles.
		if (Device.matchesVersionCode(name[1])) {
			return 0;
		}

		return 1;
	}

	private void uploadPendingFiles() {
		//遍历Pkg
		File trackDir = new File(StorageManager.trackCacheDir);
		File[] deviceTrackDirs = trackDir.listFiles();
		// listFiles gives null for a non-directory or on an I/O error, so both checks are needed
		// before the loop.
		if (!trackDir.isDirectory() || deviceTrackDirs == null || deviceTrackDirs.length == 0) {
			return;

		}

		//Device/Pkg/zipLst
		for (File df : deviceTrackDirs) {
			File[] list = df.listFiles();

			if (!df.isDirectory() || list == null || list.length == 0) {
				continue;
			}

			for (File zipfile : list) {
				if (!zipfile.isFile()) {
					continue;
				}

                /*上传时无WIFI连接，不上传*/
				if (!AppServices.getInstance().phoneManager.statManager.isInternetConnected()) {
					return;
				}

				int isNewType = classifyZipFile(zipfile);
				int uploadType = 0;
				if (isNewType == 0) {
					uploadType = 5;
				} else if (isNewType == 1) {
					uploadType = 7;
				} else {
					// Results -1 and 2 end the whole scan, not only this device's folder, and
					// leave later files for the next run.
					return;
				}

				String url = UploadInfo.getTypePath(uploadType);

				String nameParts[] = zipfile.getName().split("@");
				String gpsName = nameParts[0];
				final String remoteFileName = gpsName + ".zip";

				// The first 14 characters are the timestamp; its characters 0–4, 4–6 and 6–8
				// become the year, month and day folders, so digits YYYYMMDDhhmmss split into
				// YYYY, MM and DD.
				String fileCreateTime = gpsName.substring(0, 14);
				MapUtils.parseCameraTimeStr(fileCreateTime, true);

				String mac = zipfile.getName().split("@")[1].replace(".zip", "");
				String year = fileCreateTime.substring(0, 4);
				String month = fileCreateTime.substring(4, 6);
				String day = fileCreateTime.substring(6, 8);
				// The remote path is type path/id/year/month/day/first-part.zip, so the device id
				// is kept only as a folder and not in the remote file name.
				String fullFilename = url + "/" + mac + "/" + year + "/" + month + "/" + day + "/"
						+ remoteFileName;

				UploadResult r = new UploadResult();
				VLog.v("StorageService", "驾驶数据上传路径：" + fullFilename);
				upload(zipfile, fullFilename, r);
				// Polls every 100 ms until upload marks the result finished or sets an UploadInfo.
				while (!r.isFinished()) {
					TimeUtils.sleep(100L);
				}

				// Only after a success is the track row whose resource path equals this zip's
				// absolute path pointed at the remote path, and the zip deleted; after a failure
				// the zip stays for a later run.
				if (r.uploadInfo != null) {
					MotionTrack track = TrackManager.getDefault().trackDb.findByResourcePath(zipfile.getAbsolutePath());
					if (track != null) {
						TrackManager.getDefault().trackDb.updateResourcePath(track.id, r.uploadInfo.remotePath);
					}
					zipfile.delete();

					if (track != null && track.isGpsTrack()) {
						File gpsFile = new File(track.gpsDataPath);
						if (gpsFile.exists()) {
							gpsFile.getName();
							new UploadResult() {
							};

							VLog.v("StorageService", "驾驶数据上传路径2：" + fullFilename);
						}
					}
				}
			}
		}
	}


	/**
	 * Sends the file to the cloud under remotePath. r takes the upload info when the cloud accepted
	 * the file, and is finished either way.
	 */
	private void upload(File file, final String remotePath, final UploadResult r) {
		try {
			new FileUploader().upload(ServerApiConfig.apiHttpPre + remotePath, file, new UploadCallback() {
				// Set by onError so that a success reported after an error records no upload info.
				private boolean failed;

				@Override
				public void onStart(long size) {
				}

				@Override
				public void onProgress(long bytes) {
				}

				@Override
				public void onSuccess(String path) {
					if (!failed) {
						r.uploadInfo = new UploadInfo(remotePath);
					}
				}

				@Override
				public void onError(CodeException error) {
					failed = true;
				}
			});
		} catch (CodeException e) {
			VLog.e("StorageService", e);
		}
		// Set after the FileUploader call returns or throws, so the polling loop in
		// uploadPendingFiles also ends after a CodeException.
		r.finished = true;
	}

	@Override
	public void createSample() {

	}

	@Override
	public void onStart3() {

	}

	@Override
	public void onRelease() {
		// Creates the data-access objects but keeps only commonMsgNao, then registers this
		// listener for PHONE_INTERNET_CONNECTED with the argument 1000.
		new CommentNao();
		new FeedNao();
		new DeviceNao();
		new ShareNao();
		new ResourceNao();
		new UserNao();
		new TrackNao();
		new AlbumNao();
		new ChatNao();
		commonMsgNao = new CommonMsgNao();
		AppServices.getInstance().phoneManager.addListener(MsgIds.PHONE_INTERNET_CONNECTED, 1000, this);
	}


	/**
	 * Reads all common messages, clears each one's isNew flag, writes it back through
	 * sendCommonMsg and returns the list. A null list becomes an empty one. Synchronized, so
	 * concurrent callers take turns.
	 */
	public synchronized List<CommonMsg> takeNewMessages() {
		List<CommonMsg> resList = commonMsgNao.listCommonMsgs();
		if (resList == null) {
			return new ArrayList<CommonMsg>();
		}
		for (CommonMsg msg : resList) {
			msg.isNew = false;
			commonMsgNao.sendCommonMsg(msg);
		}
		return resList;
	}

	/**
	 * Goes through takeNewMessages, so asking also marks the returned messages as not new; it is
	 * true only when at least one message came back.
	 */
	public boolean hasNewMessages() {
		List<CommonMsg> msgList = takeNewMessages();
		if (msgList == null || msgList.size() == 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean msgArrival(int msgId, Object obj) {
		switch (msgId) {
			case MsgIds.PHONE_INTERNET_CONNECTED:
				// Skips when a scan is running or configManager reports disabled. The runnable
				// checks uploading again under the lock, because two events can pass this check
				// before either sets the flag.
				if (uploading || !AppServices.getInstance().configManager.isEnabled()) {
					break;
				}
				new VRunnable("upload_camera_gps_sensor_2svr") {

					@Override
					public void vrun() {
						synchronized (CameraGpsUploader.this) {
							if (uploading) {
								return;
							}
							uploading = true;
						}
						try {
							uploadPendingFiles();
						} catch (Exception e) {
							VLog.e("StorageService", e);
						}
						// Cleared even after an exception, so the next connection event can start
						// another run.
						uploading = false;
					}
				}.start();
				break;
			default:
				break;
		}

		// Returns false for every message.
		return false;
	}


	/**
	 * Shared by the upload callback and the polling loop; isFinished is true once finished is set
	 * or uploadInfo is non-null.
	 */
	class UploadResult {
		boolean finished = false;
		UploadInfo uploadInfo;

		boolean isFinished() {
			if (finished
					|| uploadInfo != null) {
				return true;
			} else {
				return false;
			}
		}
	}
}
