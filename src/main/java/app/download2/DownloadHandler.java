/*
 * Downloads one device's photos, videos and video preview thumbnails to local files. downloadPhoto
 * and downloadVideo each hold their own lock for the whole call and choose a transport from the
 * device type and item type. Each uses an anonymous DownloadListener that keeps the database row
 * current, reports the task through the DeviceEventHandler, and tells DeviceDownloadManager about
 * success or failure. The current transfer of each kind is exposed as videoProgress or
 * photoProgress, which isDownloading matches by path. Stopping is cooperative: listeners poll
 * photoStopped or videoStopped, and each download resets its flag on entry. Preview thumbnails are
 * fetched by a background worker that drains a shared queue of names.
 */
package app.download2;

import app.config2.DeviceSupport;
import config.Constants;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.download.FwDownloader;
import app.download.http.HttpDownloader;
import listeners.DownloadListener;
import app.media.DownloadTask2;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.status.StorageManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import device.base.DeviceEventHandler;
import errors.CodeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 在DeviceDownloadManager内部使用，顺序执行DeviceDownloadManager的文件下载
 */
public class DownloadHandler {
	/**
	 * Replaced with a fresh task at the start of each video download and marked inactive at the
	 * end; read by isDownloading here and by DownloadMgr.findTask.
	 */
	public DownloadTask2 videoProgress = new DownloadTask2();
	public DownloadTask2 photoProgress = new DownloadTask2();
    /**
     * Polled by the photo listener's isCancelled and reset to false at the start of each
     * downloadPhoto, so a stop only affects the transfer in progress.
     */
    protected boolean photoStopped = false;
    /**
     * Polled by the video and video-thumbnail listeners and by the thumbnail retry loop; reset to
     * false at the start of each downloadVideo.
     */
    protected boolean videoStopped = false;
    private DeviceEventHandler listener;
    private MediaScanManager database;
    private DeviceDownloadManager recordManager;
	/**
	 * Separate locks keep photo downloads in sequence and video downloads in sequence, while a
	 * photo and a video can still run at the same time.
	 */
	private Object videoLock = new Object();
	private Object photoLock = new Object();
	/**
	 * Remote base names that are waiting for thumbnails. Guarded by synchronizing on the list
	 * itself, which also guards thumbPending and thumbRunning.
	 */
	protected ArrayList<String> pendingThumbUrls = new ArrayList<String>();
	protected boolean thumbPending = false;
    /**
     * Set and cleared only under the queue lock, so queueThumbnails never starts a second worker
     * while one is draining the queue.
     */
    protected boolean thumbRunning = false;
	private final Device device;
	public DownloadHandler(MediaScanManager database,DeviceDownloadManager recordManager,Device device,int downloadType, DeviceEventHandler listener){
		this.database=database;
		this.recordManager=recordManager;
		this.device=device;
		this.listener = listener;
	}

	
	/**
	 * 下载视频缩略图
	 */
	private void downloadThumbnail(final VideoItem item) {
		// No small-stream preview is fetched for devType 1 devices, for devices without
		// small-stream support, or for items flagged skipDownload.
		if (device.devType == 1 || !device.isSmallStreamSupported()) {
			return;
		}
		
		if (item.skipDownload) return;
		
		final File thumbFile = new File(item.getThumbVideo());
		
		DownloadListener listener = new DownloadListener() {

			@Override
			public void onStart(long size) {
				VLog.v("DownloadHandler",item.name+":onStart thumnailVideo");
			}

			@Override
			public void onCancel(String filePath) {
				VLog.w("DownloadHandler",item.getThumbVideoName()+" download thumnailVideo stopped, downSize = "+thumbFile.length());
				thumbFile.delete();
			}
		
			@Override
			public void onProgress(long currSize) {
			}

			@Override
			public void onSuccess(String filePath) {
				// A result under 1000 bytes counts as a failure. In debug mode a copy is kept
				// under errorFile/ for inspection, and then onError deletes the file.
				if (thumbFile.length() < 1000) {
					if(AppConfig.debugMode) {
						String errPath=StorageManager.appRoot+"errorFile/";
	                    FileUtils.createIfNoExists(errPath);
	                    FileUtils.copyFile(filePath, errPath+FileUtils.getFileName(filePath));
	                }
					onError(null);
				} else {
					VLog.v("DownloadHandler",item.name+" download thumnailVideo finish, downSize = "+thumbFile.length());
				}
			}
			
			@Override
			public void onError(CodeException e) {
				VLog.w("DownloadHandler",item.getThumbVideoName()+" download thumnailVideo error, downSize = "+thumbFile.length());
				thumbFile.delete();
			}

			@Override
			public boolean isCancelled() {
				// Thumbnail downloads stop together with the video download that started them.
				return videoStopped;
			}
		};
		
		// Makes up to three passes while the video is not stopped. A failed attempt leaves no
		// file, so the next pass tries again, and once the file exists the remaining passes only
		// log.
		for (int i = 0; i < 3 && !videoStopped; i++) {
			if (!thumbFile.exists()) {
				try {
					device.getOrCreateStream(Device.ROLE_ROOT).download(item.getThumbVideoName(), thumbFile, listener, device.isThirdDevice());
				} catch (Exception e) {
					VLog.e("DownloadHandler",e);
					// Routing the exception through onError removes any partial file before the
					// next pass.
					listener.onError(new CodeException(e));
				}
					
			} else {
				VLog.v("DownloadHandler","file "+item.getThumbVideoName()+" has exist.");
			}
		}
	}
	
	/**
	 * 是否略过下载
	 */
	private boolean shouldSkipDownload(VideoItem item) {
		// Null items are not skipped. Items flagged skipDownload are skipped, and so is every item
		// on the Custom_NE product type.
		if (item == null) {
			return false;
		}
		if (item.skipDownload) {
			return true;
		}
		
		if (AppConfig.productType == AppConfig.ProductType.Custom_NE) {
            return true;
        }
		return false;
	}
	
	/**
	 * Adds the URL file name of each item's path to the queue and starts a worker unless one is
	 * already running. A null collection only re-checks the queue. The empty check and the
	 * thumbRunning update happen under the queue lock, so two callers cannot both start a worker.
	 */
	public void queueThumbnails(Collection<MediaItem> files) {
		synchronized (pendingThumbUrls) {
			if (files != null) {
				for (MediaItem itm : files) {
					pendingThumbUrls.add(FileUtils.getUrlFileName(itm.path));
				}
			}
			if (pendingThumbUrls.isEmpty()) {
				return;
			}
			thumbPending = true;
			if (thumbRunning) {
				return;
			}
			thumbRunning = true;
		}
		new VRunnable("res_down_thumb") {

			// 文件下载监听
			long expectedSize;
			// Shared by every download in this worker. onStart stores the size that each transfer
			// reports, so the loop can check the written length against it.
			DownloadListener downloadListener = new DownloadListener() {
				@Override
				public void onStart(long currSize) {
					expectedSize = currSize;
				}
				@Override
				public void onCancel(String filePath) {}
				@Override
				public void onProgress(long currSize) {}
				@Override
				public void onSuccess(String filePath) {
					VLog.v("DownloadHandler","onFinish "+filePath);
				}
				@Override
				public boolean isCancelled() {return false;}
				@Override
				public void onError(CodeException exception) {
					VLog.e("DownloadHandler", exception);
				}
			};

			@Override
			public void vrun() {
				// Runs until the list is empty. thumbRunning is cleared under the list's lock
				// when it is found empty, so the next call starts a new worker.
				while (true) {
					String path;
					synchronized (pendingThumbUrls) {
						if (pendingThumbUrls.isEmpty() || !thumbPending) {
							thumbRunning = false;
							break;
						}
						path = pendingThumbUrls.remove(0);
					}
					
					// For a queue entry X, the file X_T.jpg is fetched from the device and saved
					// as X_thumb.JPG in the thumbnail directory for index 0.
					String thumbDir = StorageManager.getThumbDir(device, 0);
					String localPath = thumbDir + path + "_thumb.JPG";
					File localFile = new File(localPath);
					String downloadPath = path + "_T.jpg";
					// A thumbnail that is already on disk is skipped without any request to the
					// device.
					if (localFile.exists()) {
						continue;
					}

					try {
						// Unknown devices get a 200 ms pause before each request.
						if (DeviceSupport.isUnknownDevice(device)) {
							VLog.v("DownloadHandler","miniOne down res thumb.  sleep " + 200);
							TimeUtils.sleep(200);
						}

						device.getOrCreateStream(Device.ROLE_ROOT).download(downloadPath, localFile, downloadListener, device.isThirdDevice());
						// A file under 1000 bytes, or one whose length differs from the size
						// reported at start, is deleted, so a later queueing of the same name
						// fetches it again.
						if (localFile.length() < 1000 || localFile.length() != expectedSize) {
							localFile.delete();
						}
					} catch (Exception e) {
						localFile.delete();
						VLog.e("DownloadHandler",e);
					}
				}

				// Sent once after the queue is drained, whatever the outcome of each download.
				database.sendMessage(197635, null);
			}
		}.start();
	}
	
	/**
	 * Holds photoLock for the whole call, transfer included, so concurrent callers wait their
	 * turn.
	 */
	public void downloadPhoto(final ImageItem item) {
		synchronized (photoLock) {
			// On devType 1 with config.enabled nothing is downloaded. isCancelled repeats this
			// check so that a running transfer also stops, and clears the pending queue, when the
			// setting turns on.
			if (device.devType == 1 && device.config.enabled) {
	        			return;
	        		}
			
			photoStopped = false;
			final File file = new File(item.path);
			
			// A fresh task for each item. Its active flag stays true until the end of this method
			// and is what isDownloading checks.
			photoProgress = new DownloadTask2(item.path,item.name);
			photoProgress.active=true;
			DownloadListener downloadListener = new DownloadListener() {
				ImageItem tmpImage=null;
				@Override
				public void onStart(long currSize) {
					// Stores the reported size and makes sure a database row exists: a stored row
					// is updated with the new size, otherwise the item itself is inserted.
					// tmpImage then refers to that row in onSuccess.
					item.fileSize=currSize;
					photoProgress.totalSize = currSize;
					tmpImage=database.imageDao.queryByPath(item.path,false);
					if(tmpImage == null) {
						tmpImage = item;
						database.imageDao.insert(tmpImage);
					} else {
						tmpImage.fileSize=currSize;
						database.imageDao.update(tmpImage);
					}
					listener.onStatus(photoProgress);
				}
				@Override
				public void onCancel(String filePath) {
					VLog.w("DownloadHandler",item.name+" download stopped, downSize = "+file.length());
					file.delete();
					listener.onOpen(photoProgress);
				}
				
				@Override
				public void onProgress(long currSize) {
					photoProgress.downloadedSize = currSize;
					listener.onError(photoProgress);
				}

				@Override
				public void onSuccess(String filePath) {
					// Rejected when under 1000 bytes or shorter than the size reported at start.
					// For example, a 4096-byte file against a reported 8192 goes to onError, which
					// counts a retry and deletes the file.
					if (file.length() < 1000 || file.length()<item.fileSize) {
						if(AppConfig.debugMode) {
							String errPath=StorageManager.appRoot+"errorFile/";
		                    FileUtils.createIfNoExists(errPath);
		                    FileUtils.copyFile(filePath, errPath+FileUtils.getFileName(filePath));
		                }
						onError(null);
					} else {
						// For type 9 items the stored type is set from the name: names starting
						// with G_ get type 0, all others type 1.
						if (item.type == 9) {
							if (!StringUtils.isEmpty(item.name) && item.name.startsWith("G_")) {
								tmpImage.type = 0;
							} else {
								tmpImage.type = 1;
							}
						}
						tmpImage.downloaded=true;
						
						database.imageDao.updateDownloaded(tmpImage);
						database.imageDao.scanFiles(new String[]{tmpImage.path});
						
						VLog.w("DownloadHandler",item.name+" download finish, downSize = "+file.length()+" albumsId:"+tmpImage.albumId);
						recordManager.onDownloadSuccess(item);
						listener.onData(photoProgress);
					}
				}
				
				@Override
				public void onError(CodeException e) {
					// The retry count is raised before the manager is told about the failure.
					item.retryCount++;
					recordManager.onDownloadFailed(item);
					VLog.w("DownloadHandler",item.name+" download error, downSize = "+file.length());
					file.delete();
					listener.onClose(photoProgress);
				}
				
				@Override
				public boolean isCancelled() {
					if (device.devType == 1
							&& device.config.enabled) {
						recordManager.clearPending(); 
						return true;
					}
					return photoStopped;
				}
			};
			
			if (!file.exists()) {
				try {
					// devType 0 fetches the item by name over the device stream, except type 9,
					// which is fetched over HTTP from remoteAddr. devType 1 builds an HTTP URL
					// from the device IP and remoteAddr, with backslashes turned into slashes and
					// the path passed through getFilePathNoDriver.
					if(device.devType == 0) {
						VLog.v("DownloadHandler","downloadImage File.type:"+item.type);
						if(item.type!=9) {
							device.getOrCreateStream(Device.ROLE_ROOT).download(item.name, file, downloadListener,device.isThirdDevice());
						} else {
							HttpDownloader httpDownloader=new HttpDownloader();
							httpDownloader.download(item.remoteAddr, file, downloadListener,false);
						}
					} else if(device.devType == 1) {
						String ipAddr = device.ipAddr;
			            String urlPath = "http://" + ipAddr + FileUtils.getFilePathNoDriver(item.remoteAddr.replace("\\", "/"));
			            HttpDownloader httpDownloader=new HttpDownloader();
			    		httpDownloader.download(urlPath, file, downloadListener,false);
					}
				} catch (Exception e) {
					VLog.e("DownloadHandler",e);
					// Exceptions go through the same onError path, so a failure thrown out of the
					// downloader still counts a retry and notifies the manager.
					downloadListener.onError(new CodeException(e));
					if(file.exists()){file.delete();}
				}
			} else {
				// An existing local file counts as already downloaded. Its length fills both size
				// fields and success is reported without contacting the device.
				photoProgress.totalSize=photoProgress.downloadedSize=file.length();
				recordManager.onDownloadSuccess(item);
				listener.onData(photoProgress);
				VLog.v("DownloadHandler","file "+item.name+" has exist.");
			}
			// The database messages are sent only when a file is present after the attempt. Every
			// failure path deletes the file, so this means success or a file that already existed.
			if(file.exists()) {
				database.sendMessage(198145, item.path);
				database.sendMessage(196611, null);
			}
				// Cleared last, after all callbacks, so isDownloading stays true for the whole
				// transfer.
				photoProgress.active=false;
		}
	}
	
	public boolean isDownloading(MediaItem item) {
		if (item == null) {
			return false;
		}
		
		// Matches only the current transfer of the item's own kind, by path, and only while it is
		// active.
		if (item.isVideo()) {
			return videoProgress.active && videoProgress.path.equals(item.path);
		} else {
			return photoProgress.active && photoProgress.path.equals(item.path);
		}
	}

	public void downloadVideo(final VideoItem item) {
		synchronized (videoLock) {
			if (device.devType == 1 && device.config.enabled) {
				return;
			}
			
			// Items that would be skipped put the device into super-download mode through the
			// device manager, and the download below still goes ahead.
			if(shouldSkipDownload(item)){
				AppServices.getInstance().deviceManager.setSuperDownload(device, true);
			}
			
			// 下载视频
			videoStopped = false;
			final File file = new File(item.path);
			videoProgress = new DownloadTask2(item.path,item.name);
			videoProgress.active=true;
			// 文件下载监听
			DownloadListener downloadListener = new DownloadListener() {
			
				VideoItem tmpVideo=null;
				
				@Override
				public void onStart(long currSize) {
					// Same row handling as in downloadPhoto: the stored row gets the new size, or
					// the item is inserted, and tmpVideo refers to it afterwards.
					videoProgress.totalSize = currSize;
					item.fileSize=currSize;
					tmpVideo=database.videoDao.queryByPath(item.path,false);
					if(tmpVideo == null) {
						tmpVideo = item;
						database.videoDao.insert(tmpVideo);
					} else {
						tmpVideo.fileSize=currSize;
						database.videoDao.update(tmpVideo);
					}
					listener.onStatus(videoProgress);
				}
				
				@Override
				public void onCancel(String filePath) {
					VLog.w("DownloadHandler",item.name+" download stopped, downSize = "+file.length());
					file.delete();
					listener.onOpen(videoProgress);
				}
			
				@Override
				public void onProgress(long currSize) {
					videoProgress.downloadedSize = currSize;
					listener.onError(videoProgress);
				}

				@Override
				public void onSuccess(String filePath) {
					// Same size check as for photos; a short file is copied in debug mode and then
					// handled by onError.
					if (file.length() < 1000 || file.length()<item.fileSize) {
						if(AppConfig.debugMode) {
							String errPath=StorageManager.appRoot+"errorFile/";
		                    FileUtils.createIfNoExists(errPath);
		                    FileUtils.copyFile(filePath, errPath+FileUtils.getFileName(filePath));
		                }
						onError(null);
					} else {
						// GPS coordinates read from the finished file are stored only when the
						// file has them.
						String[] gpsInfo = MapUtils.readGpsByVideoFile(tmpVideo.path);
						if (gpsInfo != null) {
							tmpVideo.latitude = gpsInfo[0];
							tmpVideo.longitude = gpsInfo[1];
						}
						tmpVideo.downloaded=true;
						
						// A fresh lookup decides whether the row is inserted or marked as
						// downloaded. The association flag is set first when the device has a
						// relation.
						VideoItem tmpItem=database.videoDao.findByPath(tmpVideo.path);
						VLog.v("DownloadHandler","onFinish tmpVideo = "+tmpItem);
						if(device.hasRelation()) {
							tmpVideo.isAssociateFile=true;
						}
						if(tmpItem == null) {
							database.videoDao.insert(tmpVideo);
						} else {
							database.videoDao.updateDownloaded(tmpVideo);
						}
						database.videoDao.scanFiles(new String[]{tmpVideo.path});
						
						// A local thumbnail job is queued only when the scan manager has a
						// thumbnailer.
						if(AppServices.getInstance().mediaScanManager.thumbnailer != null) {
							AppServices.getInstance().mediaScanManager.thumbnailer.addJob(tmpVideo);
						}
						
						VLog.v("DownloadHandler",item.name+" download finish, downSize = "+file.length());
						recordManager.onDownloadSuccess(item);
						listener.onData(videoProgress);
						VLog.v("DownloadHandler","downonFinish mListener:" +listener);
				        AppServices.getInstance().sportTrackManager.refreshMotionTracks();
					}
				}

				@Override
				public void onError(CodeException e) {
					item.retryCount++;
					VLog.w("DownloadHandler",item.name+" download error, downSize = "+file.length());
					file.delete();
					recordManager.onDownloadFailed(item);
					listener.onClose(videoProgress);
				}
				
				@Override
				public boolean isCancelled() {
					if (device.devType == 1
							&& device.config.enabled) {
						recordManager.clearPending(); 
						return true;
					}
					return videoStopped;
				}
			};
			// The preview thumbnail is fetched first. If a stop arrives during it, the item is
			// reported through the same onOpen call that onCancel uses, and the main transfer is
			// skipped.
			downloadThumbnail(item);
			if (videoStopped) {
				listener.onOpen(videoProgress);
				videoProgress.active=false;
				return;
			}
			
			if (!file.exists()) {
				try {
					if (device.devType == 0) {
						if (item.type == 3) {
							if (DeviceSupport.isMultiDownloadAllowed(device)) {
								String URL_PATH = "http://" + device.ipAddr + ":" + Constants.DEFAULT_PORT + "/" + item.name;
								VLog.v("DownloadHandler","Multi tread Download: " + URL_PATH);
								// 多线程下载
								FwDownloader fwDownloader = new FwDownloader(URL_PATH, file, Constants.DOWNLOAD_THREAD_COUNT);
								fwDownloader.start(downloadListener);
							} else {
								// 单线程下载
								StringBuilder stringb = new StringBuilder();
						        stringb.append("http://");
						        stringb.append(device.ipAddr).append(":" + Constants.DEFAULT_PORT + "/");
						        stringb.append(item.name);
						        VLog.v("DownloadHandler","Single tread download: " + stringb);
						        HttpDownloader httpDownloader = new HttpDownloader();
						        httpDownloader.bufferMode = 0x01;
						        httpDownloader.download(stringb.toString(), file, downloadListener, device.isThirdDevice());
							}
						} else {
							device.getOrCreateStream(Device.ROLE_ROOT).download(item.name, file, downloadListener,device.isThirdDevice());
						}
					} else if(device.devType==1) {
						String ipAddr = device.ipAddr;
			            String urlPath = "http://" + ipAddr + FileUtils.getFilePathNoDriver(item.remoteAddr.replace("\\", "/"));
			            HttpDownloader httpDownloader=new HttpDownloader();
						httpDownloader.download(urlPath, file, downloadListener,false);
					}
				} catch (Exception e) {
					VLog.e("DownloadHandler",e);
					// onError already deletes the file, counts the retry and notifies the manager.
					downloadListener.onError(new CodeException(e));
				}
			} else {
				// An existing file is reported as a finished download without any request to the
				// device.
				videoProgress.totalSize=videoProgress.downloadedSize=file.length();
				VLog.v("DownloadHandler","file "+item.name+" has exist.");
				
				recordManager.onDownloadSuccess(item);
				listener.onData(videoProgress);
			}
			// Sent only when a file is present, that is after success or when the file already
			// existed.
			if(file.exists()) {
				database.sendMessage(196611, null);
			}
			videoProgress.active=false;
		}
		
	}
}
