/*
 * Keeps one DeviceDownloadManager per album id, derived from a device through
 * DeviceRecord.getAlbumsId, and routes caller requests to them. Batch operations first group items
 * by albumId and then apply one operation code to each group's manager; groups without a manager
 * are logged and skipped. All managers report through the single dispatchListener, which fans each
 * event out to registered DeviceEventHandlers filtered by device and channel. A manager must be
 * created with createDeviceMgr before addTasks or the batch operations have any effect for that
 * device.
 */
package app.download2;

import app.device.Device;
import app.media.DeviceRecord;
import app.media.DownloadTask2;
import app.media.MediaItem;
import app.core.AppServices;
import com.bririrex.app.sdk.utils.VLog;
import device.base.DeviceEventHandler;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 外部调用的管理类，负责视频下载分发
 * 
 */
public class DownloadMgr {
	/**
	 * Guarded by synchronizing on the set; registerListener adds each handler only once.
	 */
	private HashSet<DeviceEventHandler> listeners = new HashSet<DeviceEventHandler>();
	/**
	 * Keyed by album id. Creation and removal lock the map, while the lookups elsewhere read it
	 * without that lock.
	 */
	HashMap<Integer, DeviceDownloadManager> managers = new HashMap<>();
	private MediaScanManager database;
	
	protected DeviceEventHandler dispatchListener=new DeviceEventHandler() {
		// mode picks the callback: 0 status, 1 data, 2 error, 3 close, 4 open. Any other value
		// calls nothing.
		private void dispatch(int mode,DownloadTask2 task) {
	    	synchronized (listeners) {
				for (DeviceEventHandler l : listeners) {
					// A handler with a device set only receives tasks of that same device object,
					// and one with a channel other than -1 only receives that channel. A null
					// device or channel -1 accepts everything.
					if(l.device != null && l.device!=task.device) {
						VLog.i("DownloadMgr","FileDownloadListener continue dev:"+l.device+" "+task.device);
						continue;
					}
					if (l.channel != -1 && l.channel != task.channel) {
						VLog.i("DownloadMgr","FileDownloadListener continue type:"+l.channel+" "+task.channel);
						continue;
					}
						
					// An exception from one handler is logged and does not stop delivery to the
					// others.
					try {
						switch (mode) {
						case 0:
							l.onStatus(task);
							break;

						case 1:
							l.onData(task);
							break;
							
						case 2:
							l.onError(task);
							break;
							
						case 3:
							l.onClose(task);
							break;
							
						case 4:
							l.onOpen(task);
							break;
						default:
							break;
						}
					} catch (Exception e) {
						VLog.e("DownloadMgr","callType "+mode,e);
					}
				}
	    	}
	    }

		@Override
		public void onOpen(DownloadTask2 task) {
			dispatch(4, task);
		}

		@Override
		public void onClose(DownloadTask2 task) {
			dispatch(3, task);
		}
		@Override
		public void onError(DownloadTask2 task) {
			dispatch(2, task);
		}
		@Override
		public void onData(DownloadTask2 task) {
			dispatch(1, task);
		}
		@Override
		public void onStatus(DownloadTask2 task) {
			dispatch(0, task);
		}
	};
	
	public DownloadMgr() {
		database = AppServices.getInstance().mediaScanManager;
	}
	
	/**
     * 获取文件下载任务
     */
	public DownloadTask2 findTask(MediaItem file) {
		if (file == null) {
			return null;
		}
		// Only the album handler's single current photo or video task can be found; any item whose
		// path does not match it returns null.
		DeviceDownloadManager dm = managers.get(file.albumId);
		if (dm != null) {
			if (file.isVideo()) {
				if (dm.handler.videoProgress.path.equals(file.path)) {
					return dm.handler.videoProgress;
				}
			} else {
				if (dm.handler.photoProgress.path.equals(file.path)) {
					return dm.handler.photoProgress;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Items keep their input order within each album's list; null or empty input gives an empty
	 * map.
	 */
	private HashMap<Integer, List<MediaItem>> groupByAlbum(List<MediaItem> files) {
		HashMap<Integer, List<MediaItem>> group = new HashMap<Integer, List<MediaItem>>();
		if (files == null || files.isEmpty()) {
			return group;
		}
		for (MediaItem f : files) {
			List<MediaItem> ls = null;
			VLog.v("DownloadMgr","f.name = " + f.name + ", f.albumId = " + f.albumId + ", containsKey = " + group.containsKey(f.albumId)+" type:"+f.type);
			if (group.containsKey(f.albumId)) {
				ls = group.get(f.albumId);
				ls.add(f);
			} else {
				ls = new ArrayList<MediaItem>();
				
				ls.add(f);
				group.put(f.albumId, ls);
			}
		}
		
		return group;
	}

	/**
	 * Operation codes: 0 unpauses the items and starts downloading them, 1 pauses them and removes
	 * them from the queue, 2 deletes files and record, 3 calls deleteFiles with true.
	 */
	private void dispatchOperation(int type, HashMap<Integer, List<MediaItem>> group) {
		for (Map.Entry<Integer, List<MediaItem>> entry : group.entrySet()) {
			VLog.v("DownloadMgr","entry.getKey() = "+entry.getKey()+" operateType:"+type);
			DeviceDownloadManager dm = managers.get(entry.getKey());
			if (dm != null) {
				switch (type) {
					case 0://恢复下载
						dm.setFilesPaused(false, entry.getValue());
						dm.startDownloadThread(entry.getValue(), 0);
						break;
					case 1: // 暂停文件下载，同时删除队列文件
						dm.setFilesPaused(true, entry.getValue());
						dm.removeFiles(entry.getValue());
						break;
					case 2:
						dm.deleteFilesAndRecord(entry.getValue());
						break;
					case 3:
						dm.deleteFiles(entry.getValue(),true);
						break;
					default:
						break;
				}
			} else {
				VLog.v("DownloadMgr","mgr == null");
			}
		}
	}

	/**
	 * 移除下载任务：暂停并删除
	 */
	public void removeDeviceMgr(Device dev) {
		synchronized (managers) {
			int albumsId = DeviceRecord.getAlbumsId(dev);
			// The manager is released after it leaves the map, still under the map lock.
			if (managers.containsKey(albumsId)){
				DeviceDownloadManager entry = managers.remove(DeviceRecord.getAlbumsId(dev));
				entry.release();
			}
		}
	}

	public void addTasks(Device dev, List<MediaItem> files,boolean downloadFinish, boolean discard) {
		DeviceDownloadManager dm = managers.get(DeviceRecord.getAlbumsId(dev));
		if (dm != null) {
			// discard only skips classification; updateFiles still receives the list and both
			// flags.
			if (!discard) {
				dm.classifyFiles(files);
			}
			dm.updateFiles(files,downloadFinish,discard);
		} else {
			VLog.e("DownloadMgr","mgr = null");
		}
		
	}
	
	public void createDeviceMgr(Device dev, boolean needQuery) {
		synchronized (managers) {
			int albumsId=DeviceRecord.getAlbumsId(dev);
			// Only one manager per album: a second call for the same album keeps the existing one
			// and sends no query.
			if (!managers.containsKey(albumsId)) {
				VLog.v("DownloadMgr","createDeviceDownloadMgr albumId="+albumsId+" dev = "+dev);
				DeviceDownloadManager dm = new DeviceDownloadManager(database,dev,albumsId,dispatchListener);
				managers.put(albumsId, dm);
				if (needQuery) {
					queryDeviceEvents(dm.device);
				}
			}
		}
	}

	/**
	 * Uses operation code 1, pause plus removal from the queue.
	 */
	public void pauseTasks(List<MediaItem> files) {
		if (files != null) {
			HashMap<Integer, List<MediaItem>> group = groupByAlbum(files);
			
			dispatchOperation(1, group);
		}
	}
	
	public void registerListener(DeviceEventHandler listener) {
		if (listener == null) {
			return;
		}
		VLog.v("DownloadMgr","registerListener:"+listener);
		synchronized (listeners) {
			if(listeners.contains(listener)) {
				return;
			}				
			listeners.add(listener);
		}
	}
	
	public DeviceDownloadManager getDeviceMgr(Device dev) {
		return managers.get(DeviceRecord.getAlbumsId(dev));
	}

	/**
	 * Uses operation code 2, which deletes both files and record.
	 */
	public void stopTasks(List<MediaItem> files) {
		if (files != null) {
			HashMap<Integer, List<MediaItem>> group = groupByAlbum(files);
			
			dispatchOperation(2, group);
		}
	}
	
	/**
	 * Uses operation code 0, which unpauses and restarts.
	 */
	public void resumeTasks(List<MediaItem> files) {
		if (files != null) {
			HashMap<Integer, List<MediaItem>> group = groupByAlbum(files);
			
			dispatchOperation(0, group);
		}
	}
	
	/**
	 * 删除下载任务
	 */
	public void deleteTasks(List<MediaItem> files) {
		if (files != null) {
			HashMap<Integer, List<MediaItem>> group = groupByAlbum(files);
			
			// Uses operation code 3.
			dispatchOperation(3, group);
		}
	}
	
	
	
	public void unregisterListener(DeviceEventHandler listener) {
		VLog.v("DownloadMgr","unRegisterListener:"+listener);
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * 判断文件是否在下载中
	 */
	public boolean isTaskDownloading(MediaItem file) {
		if (file == null) {
			return false;
		}
		DeviceDownloadManager dm = managers.get(file.albumId);
		if (dm != null) {
			// Answered by the manager's containsFile rather than by the current task, unlike
			// findTask.
			return dm.containsFile(file);
		} else {
			return false;
		}
		
	}

	public boolean isDeviceDownloading(Device dev) {
		boolean ret = false;
		if (dev == null) {
			// With a null device every manager is refreshed through restartDownload, even after
			// one is found downloading, and the result is true if any of them is downloading.
			Collection<DeviceDownloadManager> dms = managers.values();
			for (DeviceDownloadManager mgr : dms) {
				mgr.restartDownload();// 重新取一下状态
				if (ret || mgr.downloading) {
					ret = true;
				} 
			}
		} else {
			DeviceDownloadManager dm = managers.get(DeviceRecord.getAlbumsId(dev));
			if (dm != null) {
				dm.restartDownload();//重新取一下状态
				return dm.downloading;
			}
		}
		return ret ;
	}

	public void stopDeviceDownload(Device dev) {
		// A null device stops every manager.
		if (dev == null) {
			Collection<DeviceDownloadManager> dms = managers.values();
			for (DeviceDownloadManager mgr : dms) {
				mgr.stopDownload();
			}
		} else {
			DeviceDownloadManager dm = managers.get(DeviceRecord.getAlbumsId(dev));
			if (dm != null) {
				dm.stopDownload();
			}
		}
	}

	public void queryDeviceEvents(Device dev) {
		if (dev == null) {
			Collection<DeviceDownloadManager> dms = managers.values();
			for (DeviceDownloadManager mgr : dms) {
				// Each query uses the rear event command when the device reports isUnknownDevice,
				// otherwise the normal one; a null device queries every manager.
				boolean rear = mgr.device.isUnknownDevice();
				RemoteCommandExecutor.executeCommand(mgr.device, rear?CameraCommand.RES_EVENT_QUERY_REAR:CameraCommand.RES_EVENT_QUERY, null);
			}
		} else {
			DeviceDownloadManager dm = managers.get(DeviceRecord.getAlbumsId(dev));
			if (dm != null) {
				boolean rear = dm.device.isUnknownDevice();
				RemoteCommandExecutor.executeCommand(dm.device, rear?CameraCommand.RES_EVENT_QUERY_REAR:CameraCommand.RES_EVENT_QUERY, null);
			}
		}
	}
}
