/*
 * Keeps per-device caches of recorded playback segments, device video files and ThumbCache
 * objects, and sends camera commands through RemoteCommandExecutor. All maps and listener
 * containers are created in onRelease, so nothing else may be called before it. Segment changes
 * come from addPlaybackFile and media-scan messages. updatePlaybackList merges each change into a
 * copy of the stored list, then stores it. EventListener objects receive event 0 when a top-level
 * device's list changes and event 2 on a mode change. Disconnect callbacks and messages clear
 * these caches and stop thumbnail work.
 */
package app.livevideo;

import android.content.Context;
import android.util.SparseArray;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import config.Constants;
import app.core.AppConfig;
import app.core.AppServices;
import app.callback.ResultCallback;
import app.command.CommandResult;
import app.command.XmlResponse;
import app.device.Device;
import app.device.StreamParams;
import app.media.MediaItem;
import app.media.VideoItem;
import app.observer.ListObserver;
import app.playback.DevFileInfo;
import app.playback.PlaybackFileInfo;
import app.playback.StateToggle;
import app.security.PlaybackListener;
import app.service.BaseService;
import app.service.MsgListener;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LiveVideoService extends BaseService implements PlaybackListener, MsgListener {
	/**
	 * One ThumbCache per device, created on first use by getThumbCache and emptied only by
	 * stopController(null).
	 */
	private HashMap<Device, ThumbCache> deviceControllers;
	//设备-视频列表
	private HashMap<Device, List<PlaybackFileInfo>> playbackLists;
	List<ListObserver> observers;

	/**
	 * Keyed by event type with one listener per key, so adding for a type already present replaces
	 * the earlier listener.
	 */
	SparseArray<EventListener> listeners;

	// 记录设备上的视频目录文件列表
	private HashMap<Device, List<DevFileInfo>> devVideoFileMap;

	public LiveVideoService(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Merges a batch into clones of the stored entries, so the stored list is untouched until
	 * putPlaybackList runs at the end. A null or empty batch returns before anything is read or
	 * notified. Deleted entries cut a matching range out of the first stored segment that contains
	 * them. Other entries extend the last segment when they start exactly where it ends; otherwise
	 * they are appended unless an equal entry is already present.
	 */
	private synchronized void updatePlaybackList(Device dev, List<PlaybackFileInfo> pfList) {
		VLog.v("LiveVideoService", "updatePlaybackList pfList = " + pfList);
		if(pfList == null || pfList.isEmpty()){
			return;
		}
		List<PlaybackFileInfo> oldpfileList = this.getPlaybackList(dev);
		List<PlaybackFileInfo> newpfileList = new ArrayList<PlaybackFileInfo>(oldpfileList.size());
		for (PlaybackFileInfo pf : oldpfileList) {
			PlaybackFileInfo npf = (PlaybackFileInfo)pf.clone();
			newpfileList.add(npf);
		}
		outerloop:for (PlaybackFileInfo pfileInfo_temp : pfList) {
			long pFStart = pfileInfo_temp.startTime;
			long pFEnd = pfileInfo_temp.endTime;
			
			if(pfileInfo_temp.deleted) {
				for (PlaybackFileInfo fileInfo : newpfileList) {
					long fStart = fileInfo.startTime;
					long fEnd = fileInfo.endTime;
					// Only a segment that fully contains the deleted range is changed; partial
					// overlaps are not matched.
					if(pFStart >= fStart && pFEnd <= fEnd) {
						//片段相等，直接删除
						if(pFStart == fStart && pFEnd == fEnd) {
							// The list is changed during the for-each, so the continue outerloop
							// below must follow at once; iterating further would throw
							// ConcurrentModificationException.
							newpfileList.remove(fileInfo);
						} else {// 文件片段与原片段有交集,拆分文件
							// The piece returned by splitBy is appended only when it is non-null
							// and has a positive length.
							fileInfo = fileInfo.splitBy(pfileInfo_temp);
							if(fileInfo != null && fileInfo.startTime < fileInfo.endTime) {
								newpfileList.add(fileInfo);
							}
						}
						continue outerloop;
					}
				}
				// A deleted range that no stored segment contains is dropped without effect.
				continue;
			} else {
				int newFileListSize = newpfileList.size();
				if(newFileListSize > 0) {
					// Only the last list entry is compared. For example, with last 100–200 and a
					// new 200–300, the entry becomes 100–300 through extendTo; a new 250–300 is
					// appended instead.
					PlaybackFileInfo oldPfileInfo = newpfileList.get(newFileListSize-1);
					//首尾相连,合并记录
					if(oldPfileInfo.endTime == pFStart) {
						oldPfileInfo.extendTo(pfileInfo_temp);
					} else {
						VLog.v("LiveVideoService", "newpfileList.indexOf(fileInfo) 111 = " + newpfileList.indexOf(pfileInfo_temp) + ", fileInfo = " + pfileInfo_temp);
						// indexOf uses PlaybackFileInfo.equals, so an equal entry is not added
						// twice.
						if(newpfileList.indexOf(pfileInfo_temp) == -1) {
							newpfileList.add(pfileInfo_temp);
						}
					}
				} else {
					VLog.v("LiveVideoService", "newpfileList.indexOf(fileInfo) 222 = " + newpfileList.indexOf(pfileInfo_temp) + ", fileInfo = " + pfileInfo_temp);
					if(newpfileList.indexOf(pfileInfo_temp) == -1) {
						newpfileList.add(pfileInfo_temp);
					}
				}
			}
		}
		
		// Appended and split pieces can be out of order, so the list is sorted by
		// PlaybackFileInfo's natural ordering before it is published.
		Collections.sort(newpfileList);
		// Child devices get their list stored without an event; only a top-level device triggers
		// event 0.
		if(dev.equals(dev.getTopDev())) {
			// 通知列表发生变化
			notifyListeners(0, newpfileList);
		}
		
		// 缓存列表
	    putPlaybackList(dev, newpfileList);
	}

	// 设置直播视频流参数
	public CommandResult setCapability(final Device dev, final StreamParams param) {
		// Only on success does the device's capacity record take the new frame rate and stream
		// type, so it mirrors what the camera accepted.
		CommandResult result = RemoteCommandExecutor.executeCommand(dev, CameraCommand.LIVE_VIDEO_CAP_SET, param);
		if(result.faultNo == 0) {
			StreamParams current = dev.capacity;
			current.curFrameRate = param.curFrameRate;
			current.curStreamType = param.curStreamType;
		}
		return result;
	}

	public CommandResult startCapture(Device dev, final ResultCallback callback){
		CommandResult result;
		if(dev.devType == 1) {
			if(!switchPlayMode(dev, 0)) {
				return null;
			}
			result = RemoteCommandExecutor.executeCommand(dev, CameraCommand.LIVE_CAMERACAPTURE, null);
			if(result.faultNo == 0 && result instanceof XmlResponse) {
				Document doc = (((XmlResponse) result).document);
				NodeList capPath = doc.getElementsByTagName("Status");
				if(capPath.getLength() > 0){
					result.faultNo = Integer.parseInt(capPath.item(0).getTextContent());
				}
				if(result.faultNo == 0) {
					capPath = doc.getElementsByTagName("FPATH");
					if(capPath.getLength() > 0){
						result.dataStr = "http://"+dev.ipAddr + FileUtils.getFilePathNoDriver(capPath.item(0).getTextContent().replace("\\", "/"));
						result.device = dev;
						callback.callBack(result);
					} else {
						result.faultNo = -1;
					}
				}
			}
			// Runs whatever the capture outcome, to return the camera to play mode 1.
			switchPlayMode(dev, 1);
		} else {
			// No command is sent; the image name is the "/B_" or "/A_" prefix plus the current
			// time as yyyyMMddHHmmss, on the camera's HTTP port. The callback always runs.
			result = new CommandResult();
			SimpleDateFormat this_itm = new SimpleDateFormat("yyyyMMddHHmmss");
			// For an unknown device the parent's address is used; if there is no parent, the
			// device's own address is used while result.device stays null.
			Device camDev = dev.isUnknownDevice() ? dev.getParentDev() : dev;
			String capPath = dev.isUnknownDevice() ? "/B_" : "/A_";
			result.dataStr = "http://"+(camDev != null ? camDev : dev).ipAddr+":"+Constants.DEFAULT_PORT+capPath+this_itm.format(new Date())+".jpg";
			result.device = camDev;
			callback.callBack(result);
		}
		return result;
	}
	
	@Override
	public void createSample() {
		// Registers for device playback callbacks such as onDeviceDisconnected and onStop2.
		AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
	}

	public void notifyObservers(int pos) {
		for (int i = 0; i < observers.size(); ++i) {
			observers.get(i).onChanged(pos);
		}
	}

	/**
	 * SparseArray.put replaces any listener already stored for this event type.
	 */
	public void addListener(int eventType, EventListener listener) {
		listeners.put(eventType, listener);
	}

	/**
	 * Empties every cached list, firing event 0 with a null value, then clears and cancels every
	 * thumbnail cache and drops them all.
	 */
	@Override
	public void onDeviceDisconnected(Device lastDev) {
		clearPlaybackCache(null);
		stopController(null, false);
	}

	public void putPlaybackList(Device dev,List<PlaybackFileInfo> list){
		this.playbackLists.put(dev, list);
	}

	/**
	 * Entries match on start and end time. The list is copied, changed and stored in place of
	 * the old one. Delete removes the first match; add ignores duplicates and keeps the list
	 * ordered by start time.
	 */
	public synchronized void updateDevFile(Device dev, DevFileInfo fileInfo, boolean isDelete){
		// Works on a copy and stores it only at the end, so an early return on a duplicate leaves
		// the stored list as it was.
		List<DevFileInfo> fileList = new ArrayList<DevFileInfo>();
		fileList.addAll(getDevVideoFiles(dev));
		if(isDelete) {
			for(DevFileInfo devFileInfo : fileList) {
				//片段相等，直接删除
				if(devFileInfo.startTime == fileInfo.startTime && devFileInfo.endTime == fileInfo.endTime){
					fileList.remove(devFileInfo);
					// Breaking right after remove keeps the for-each from advancing over the
					// changed list.
					break;
				}
			}
		} else {
			for(DevFileInfo devFileInfo : fileList){
				if(devFileInfo.startTime == fileInfo.startTime && devFileInfo.endTime == fileInfo.endTime){
					VLog.v("LiveVideoService", "devFileInfo exits, return. fileInfo = " + fileInfo);
					return;
				}
			}
			int size = fileList.size();
			// Scans from the end for the last entry that starts earlier and inserts after it. For
			// example, adding 30 to starts [10, 20, 40]: 40 is skipped, 20 < 30, so it goes at
			// index 2, giving [10, 20, 30, 40].
			for(int i=size-1; i>=0; i--){
				DevFileInfo info = fileList.get(i);
				if(info.startTime < fileInfo.startTime){
					fileList.add(i + 1, fileInfo);
					break;
				}
			}
			//在所有原有记录之前
			if(size == fileList.size()) {
				// An unchanged size means no entry starts earlier, e.g. 5 into [10, 20], or an
				// equal start with a different end; the new entry then goes first.
				fileList.add(0, fileInfo);
			}
		}
		setDevVideoFiles(dev, fileList);
	}
	
	public synchronized void addPlaybackFile(Device dev, PlaybackFileInfo pFInfo){
		VLog.v("LiveVideoService", "updatePlaybackList");
		List<PlaybackFileInfo> fileList = new ArrayList<PlaybackFileInfo>();
		fileList.add(pFInfo);
		updatePlaybackList(dev, fileList);
	}

	/**
	 * A null device clears, cancels and removes every cache, logging each failure so the remaining
	 * caches are still handled. A given device has a cache created if it had none.
	 */
	public void stopController(Device dev, boolean cancelQueue) {
		if(dev == null) {
			Iterator<Map.Entry<Device, ThumbCache>> it = deviceControllers
					.entrySet().iterator();
			while (it.hasNext()) {
				try {
					Map.Entry<Device, ThumbCache> entry = it.next();
					entry.getValue().clearThumbs(cancelQueue);
					entry.getValue().cancelDownload();
				} catch (Exception e) {
					VLog.v("LiveVideoService",e.toString());
				}
			}
			deviceControllers.clear();
		} else {
			getThumbCache(dev).clearThumbs(cancelQueue);
			getThumbCache(dev).cancelDownload();
		}	
	}

	/**
	 * unknown is ignored; any other mode is sent to all listeners as event 2.
	 */
	public void setMode(EventListener.PlaybackMode mode) {
		if(mode == EventListener.PlaybackMode.unknown) {
			return;
		}
		// 2: 模式变化事件
		notifyListeners(2, mode);
	}

	/**
	 * The mode is sent as its decimal string; true only when the command's faultNo is 0.
	 */
	public boolean switchPlayMode(final Device dev, final int playMode){
		String playModeStr = String.valueOf(playMode);
		  CommandResult result = RemoteCommandExecutor.executeCommand(dev, CameraCommand.PLAY_MODE_SWITCH, playModeStr);
		return result.faultNo == 0;
	}
	
	/**
	 * Type 1 asks for live and lifts the thumbnail time limit. Type 2 asks for playback, limiting
	 * thumbnails to the parsed time, or lifting the limit when the time is not a number. A
	 * download-capable device in playback gets DEV_SUPER_DOWNLOAD with true instead of the JSON.
	 * On success the new live mode is recorded, and the result of a follow-up mode query is
	 * returned.
	 */
	public boolean switchStreamType(Device dev, int type, String time) {
		JSONObject jsonC = new JSONObject();
		CameraCommand cmd;
		Object ext = jsonC;
		try {
			if (type == 1) {
				getThumbCache(dev).setLimitTime(Long.MAX_VALUE);
				jsonC.put("switch", "live");
				if (time == null) {
					time = "";
				}
				jsonC.put("playtime", time);
			} else if (type == 2) {
				try {
					long t = Long.parseLong(time);
					getThumbCache(dev).setLimitTime(t);
				} catch (Exception e) {
					getThumbCache(dev).setLimitTime(Long.MAX_VALUE);
				}

				jsonC.put("switch", "playback");
				jsonC.put("playtime", time);
			}
		} catch (JSONException e) {
			VLog.e("LiveVideoService", e);
		}
		if(dev.isSupportDownload() && type == 2) {
			cmd = CameraCommand.DEV_SUPER_DOWNLOAD;
			ext = true;
		}else{
			cmd = CameraCommand.PLAYBACK_LIVE_SWITCH;
		}
		CommandResult result = RemoteCommandExecutor.executeCommand(dev, cmd, ext);
		if (result.faultNo == 0) {
			dev.capacity.curLiveMode = type;
			return RemoteCommandExecutor.executeCommand(dev, CameraCommand.LIVE_MODE_QUERY, null).faultNo == 0;
		} 
		// On custom builds one specific fault code also dispatches message 265478 before failing.
		if(AppConfig.isCustomVersion() && result.faultNo == 1996488797){
			dispatchMessage(265478, null);
		}
		VLog.e("LiveVideoService", "swith to type:" + type + " failed.");
		return false;
	}
   
	/**
	 * Toggle 0 disables the device's recording state and any other value enables it, but only when
	 * the command succeeds.
	 */
	public CommandResult setRecording(Device dev, int toggle) {
		CommandResult result = RemoteCommandExecutor.executeCommand(dev, CameraCommand.VIDEO_RECORD_OPT, String.valueOf(toggle));
		if (result.faultNo == 0) {
			StateToggle config = dev.config;
			if(toggle == 0) {
				config.disable();
			} else {
				config.enable();
			}
		}
		return result;
	}

	@Override
	public void onStart3() {
		ThumbCache.clearInexistentFolders(AppServices.getInstance().deviceManager.getDevices());
	}

	/**
	 * The camera's image quality changed: the current camera's stream capability is asked for and
	 * set again, so the live stream follows the new quality.
	 */
	public void onImageQualityChanged(int quality) {
		Device dev = AppServices.getInstance().deviceManager.getCurrentDevice();
		if (dev != null) {
			// The capacity check goes to the top device, even when the current device is a child.
			AppServices.getInstance().deviceManager.checkCapacity(dev.getTopDev());
		}
	}

	public boolean isEnabled() {
		return false;
	}

	public void removeListener(int eventType) {
		listeners.remove(eventType);
	}

	/**
	 * Every stored listener gets every event in ascending key order; the key a listener was added
	 * under does not filter what it receives.
	 */
	public void notifyListeners(int eventType, Object param) {
		VLog.v("LiveVideoService", "notifyPlaybackListChanged,eventType:"+eventType+",eventValue:"+param);
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.valueAt(i).onEvent(eventType, param);
		}
	}

	/**
	 * Lifts the thumbnail time limit for the last device, creating its cache if needed.
	 */
	@Override
	public void onStop2(Device lastDev) {
		getThumbCache(lastDev).setLimitTime(Long.MAX_VALUE);
	}

	/**
	 * list must be non-null because its size is logged.
	 */
	public void setDevVideoFiles(Device key,List<DevFileInfo> list){
		VLog.v("LiveVideoService", "setDevVideoFiles devVideoFiles = " + list.size());
		this.devVideoFileMap.put(key, list);
	}

	/**
	 * Lists are emptied in place before being dropped, so lists earlier handed to listeners also
	 * become empty. For a single device, missing lists are created empty and event 0 is sent only
	 * if it is a top-level device. A null device always sends event 0 with null.
	 */
	public void clearPlaybackCache(Device dev){
		if(dev == null) {
			Iterator<Map.Entry<Device, List<DevFileInfo>>> vIt = devVideoFileMap.entrySet().iterator();
			while (vIt.hasNext()) {
				Map.Entry<Device, List<DevFileInfo>> entry = vIt.next();
				entry.getValue().clear();
			}
			devVideoFileMap.clear();
			Iterator<Map.Entry<Device, List<PlaybackFileInfo>>> nIt = playbackLists.entrySet().iterator();
			while (nIt.hasNext()) {
				Map.Entry<Device, List<PlaybackFileInfo>> entry = nIt.next();
				entry.getValue().clear();
			}
			playbackLists.clear();
		} else {
			this.getPlaybackList(dev).clear();
			this.getDevVideoFiles(dev).clear();
			if(!dev.getTopDev().equals(dev)){
				return;
			}
		}
		notifyListeners(0, null);
	}

	/**
	 * Returns the stored list itself, creating and storing an empty one if none exists, so
	 * callers' changes alter the cache.
	 */
	public List<PlaybackFileInfo> getPlaybackList(Device dev) {
		List<PlaybackFileInfo> list = this.playbackLists.get(dev);
		if(list == null) {
			list = new ArrayList<PlaybackFileInfo>();
			playbackLists.put(dev, list);
		}
		return list;
	}

	/**
	 * Replaces every container with a new empty one, dropping earlier content, and registers for
	 * the media-scan and phone messages handled in msgArrival.
	 */
	@Override
	public void onRelease() {
		this.listeners = new SparseArray<EventListener>();
		this.observers = new ArrayList<ListObserver>();
		this.playbackLists = new HashMap<Device, List<PlaybackFileInfo>>();
		this.devVideoFileMap = new HashMap<Device, List<DevFileInfo>>();
		this.deviceControllers = new HashMap<Device, ThumbCache>();
		AppServices.getInstance().mediaScanManager.registerMsgListener(198401, 1000, this);
		AppServices.getInstance().phoneManager.registerMsgListener(265220, this);
	}

	public ThumbCache getThumbCache(Device dev){
		ThumbCache controller = deviceControllers.get(dev);
		if(controller == null) {
			controller = new ThumbCache();
			deviceControllers.put(dev, controller);
		}
		return controller;
	}

	/**
	 * Like getPlaybackList, creates and stores an empty list on first use and returns the stored
	 * list itself.
	 */
	public List<DevFileInfo> getDevVideoFiles(Device key){
		List<DevFileInfo> list = this.devVideoFileMap.get(key);
		if(list == null) {
			list = new ArrayList<DevFileInfo>();
			this.devVideoFileMap.put(key, list);
		}
		VLog.v("LiveVideoService", "getDevVideoFiles dev = " + key + ", devVideoFiles = " + list.size());
		return list;
	}
	
	//查询设备录像文件列表
	public void queryPlaybackList(Device dev) {
		VLog.v("LiveVideoService", "queryPlaybackList" +dev);
		// Returns early for devType 1 devices whose config is enabled.
		if(dev.devType == 1 && dev.config.enabled) {
			return;
		}
		Device camDev = dev.getTopDev();
		CameraCommand cmd;
		if(camDev.isUnknownDevice()) {
			VLog.v("LiveVideoService", "queryPlaybackList;isPostCamDev");
			cmd = CameraCommand.PLAYBACK_FILE_LIST_QUERY_POST_CAM;
		} else {
			VLog.v("LiveVideoService", "queryPlaybackList;FrontCamDev");
			cmd = CameraCommand.PLAYBACK_FILE_LIST_QUERY;
		}
		// The query goes to the top device, and listeners are then given whatever list is stored
		// for it at that moment.
		CommandResult result = RemoteCommandExecutor.executeCommand(camDev, cmd, null);
		if(result.faultNo == 0 && camDev.equals(camDev.getTopDev())) {
			notifyListeners(0, this.getPlaybackList(camDev));
		}
	}
	
	/**
	 *  开始下载
	 */
	public void releaseDevice(Device dev){
		// A null device starts the task for every cached device; otherwise for the device and only
		// its connected children.
		if(dev == null){
			Iterator<Map.Entry<Device, ThumbCache>> it = deviceControllers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Device, ThumbCache> entry = it.next();
				entry.getValue().startDownloadThumbTask(entry.getKey());
			}
		}else{
			getThumbCache(dev).startDownloadThumbTask(dev);
			for(Device e: dev.children){
				if(e.isConnected){
					getThumbCache(e).startDownloadThumbTask(e);
				}
			}
		}
	}


	/**
	 *  停止下载
	 */
	public void disconnectDevice(Device dev){
		// Children are cancelled whether connected or not, and a cache is created for any child
		// that had none.
		if(dev == null){
			Iterator<Map.Entry<Device, ThumbCache>> it = deviceControllers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Device, ThumbCache> entry = it.next();
				entry.getValue().cancelDownload();
			}
		}else{
			getThumbCache(dev).cancelDownload();
			for(Device e: dev.children) {
				getThumbCache(e).cancelDownload();
			}
		}
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean msgArrival(int msgId, Object param) {
		if(msgId == 198401) {
			if(AppConfig.productType == AppConfig.ProductType.Custom_NE){
				// The message is handled only for the Custom_NE product. If the list or device
				// cannot be read, the list stays empty and updatePlaybackList returns before using
				// the null device.
				JSONObject ipcMsg = (JSONObject) param;
				List<MediaItem> list = new ArrayList<MediaItem>();
				Device dev = null;
				try {
					list = (List<MediaItem>) ipcMsg.get("list");
					dev = (Device) ipcMsg.get("dev");
				} catch (JSONException e) {
					VLog.e("LiveVideoService", e);
				}
				List<PlaybackFileInfo> pfList = new ArrayList<PlaybackFileInfo>();
				for(MediaItem vi: list){
					if(!(vi instanceof VideoItem)) {
						continue;
					}
					VideoItem videoItem = (VideoItem) vi;
					if(videoItem.startTime < videoItem.endTime){
						// Duration is end minus start, e.g. 1000 to 4000 gives 3000. Each item is
						// marked deleted so the merge cuts it out of the stored segments.
						PlaybackFileInfo info = new PlaybackFileInfo(videoItem.path,  videoItem.startTime,  videoItem.endTime,  videoItem.endTime-videoItem.startTime, 1.0F);
						info.deleted = true;
						pfList.add(info);
					}
				}
				updatePlaybackList(dev, pfList);
			}
		} else if(msgId == 265220) {
			Device lastDev = (Device) param;
			if(lastDev == null){
			  return false;
			}
			for(Device child: lastDev.children){ //断开连接后，停止缩略图查询
				// Disconnected children lose their caches and thumbnail work; connected ones only
				// have their thumbnail time limit lifted.
				if(!child.isConnected){
					clearPlaybackCache(child);
					stopController(child, false);
				} else {
					getThumbCache(child).setLimitTime(Long.MAX_VALUE);
				}
			}
		}
		return false;
	}
}
