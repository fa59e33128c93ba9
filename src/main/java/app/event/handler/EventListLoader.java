/*
 * Builds the list of media entries for events, plus per-record preview lists and a record id to
 * name map, by querying the image, video and record DAOs of a MediaScanManager. All querying
 * happens in doBackground of one VItemTask, which returns the four collections packed in an Object
 * array. doPost unpacks them and applyResults swaps all four into this loader's fields together.
 * start, refresh, load and getItems(true) each start that task, and getItems and load return the
 * items field as it stands when they return. findItem runs its own queries directly in the calling
 * method.
 */
package app.event.handler;

import com.bririrex.app.sdk.utils.bean.VItemTask;

import app.core.AppConfig;
import app.device.Device;
import app.download2.MediaScanManager;
import app.media.DeviceRecord;
import app.media.ImageItem;
import app.media.MediaEntry;
import app.media.MediaItem;
import app.media.VideoItem;
import app.track2.TrackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventListLoader extends TaskHandler {
	/**
	 * Replaced as a whole by applyResults; it starts as an empty list so getItems does not return
	 * null before the first pass is applied.
	 */
	private List<MediaEntry> items = new ArrayList<>();
	/**
	 * Maps a record name to its preview images, filled only for records that have a first image;
	 * null until the first pass is applied.
	 */
	public HashMap<String, ArrayList<MediaItem>> mainFiles;
	/**
	 * Maps a record name to its preview videos, filled for records with no image but a record
	 * video; null until the first pass is applied.
	 */
	public HashMap<String, ArrayList<MediaItem>> subFiles;
	/**
	 * Maps the id of every record of the last pass to its name, whether or not that record got an
	 * entry.
	 */
	public HashMap<Integer, String> typeNames = new HashMap<Integer, String>();

	private MediaScanManager context;
	private VItemTask loadTask;

	public EventListLoader(final MediaScanManager context) {
		// Each pass builds its own collections, which are copied to the outer fields only by
		// applyResults in the post step, so readers see one whole pass rather than one half-built.
		loadTask = new VItemTask(VItemTask.obtainGroupName()) {
			// These task fields hold one pass between doPost and applyResults. They shadow the
			// loader's fields of the same names, which is why applyResults qualifies the outer
			// ones with EventListLoader.this.
			List<MediaEntry> items = null;
			HashMap<String, ArrayList<MediaItem>> mainFiles = null;
			HashMap<String, ArrayList<MediaItem>> subFiles = null;
			HashMap<Integer, String> typeNames = null;
			
			private void applyResults(){
				EventListLoader.this.items = items;
				EventListLoader.this.mainFiles = mainFiles;
				EventListLoader.this.subFiles = subFiles;
				EventListLoader.this.typeNames = typeNames;
			}

			@Override
			protected Object doBackground(Object data) {
				// These locals shadow the task fields too, so a running pass builds only its own
				// collections and leaves what readers hold alone.
				List<MediaEntry> items = new ArrayList<>();
				HashMap<String, ArrayList<MediaItem>> mainFiles = new HashMap<String, ArrayList<MediaItem>>();
				HashMap<String, ArrayList<MediaItem>> subFiles = new HashMap<String, ArrayList<MediaItem>>();
				HashMap<Integer, String> typeNames = new HashMap<Integer, String>();
				// 行车条目数据
				if (AppConfig.productType != AppConfig.ProductType.Custom_NE && AppConfig.productType != AppConfig.ProductType.Custom_DOD) {
					MediaItem mainItem = context.imageDao.queryFirst(0);
					VideoItem subItem = context.videoDao.queryFirstVideo(0);
					if (mainItem != null || subItem != null) {
						MediaEntry entry = new MediaEntry();
						entry.key = -30;
						entry.item =mainItem != null ? mainItem : subItem;
						entry.count = context.imageDao.countAll(0);
						entry.count += context.videoDao.countAllVideos(0);
						if (entry.count > 0) {
							items.add(entry);
						}
					}
				}
				// 设备连拍条目数据
				List<DeviceRecord> deviceRecords = context.recordDao.queryAll();
				// For each record an image cover wins: a record with 3 images and 2 videos gets
				// count 5 and a mainFiles list, while one with no image but videos gets only its
				// video count and a subFiles list. Records that share a name overwrite each
				// other's map entry, so the later record wins.
				for (DeviceRecord record : deviceRecords) {
					ArrayList<MediaItem> mainList = new ArrayList<MediaItem>();
					ArrayList<MediaItem> subList = new ArrayList<MediaItem>();
					// main
					ImageItem mainItem = context.imageDao.queryFirstImage(record.id);
					if (mainItem != null) {
						MediaEntry entry = new MediaEntry();
						entry.key = record.id;
						entry.item = mainItem;
						// Counts videos from videoDao plus images from imageDao. A record uses
						// this branch only when it has a first image.
						entry.count = context.videoDao.countVideos(record.id) + context.imageDao.countImages(record.id);
						List<? extends MediaItem> files = context.imageDao.queryImages(record.id, 9);
						mainList.addAll(files);
						if (entry.count > 0) {
							items.add(entry);
						}
						mainFiles.put(record.name, mainList);
					} else {
						VideoItem subItem = context.videoDao.queryRecordVideo(record.id);
						if (subItem != null) {
							MediaEntry entry = new MediaEntry();
							entry.key = record.id;
							entry.item = subItem;
							entry.count = context.videoDao.countVideos(record.id);
							List<? extends MediaItem> files = context.videoDao.queryVideos(record.id, 9);
							subList.addAll(files);
							if (entry.count > 0) {
								items.add(entry);
							}
							subFiles.put(record.name, subList);
						}
					}
					// Put for every record, including records for which no entry was built.
					typeNames.put(record.id, record.name);
				}
				
				// 照片夹条目数据
				ImageItem photoItem = context.imageDao.queryFolderImage();
				if (photoItem != null) {
					MediaEntry entry = new MediaEntry();
					entry.key = -10;
					entry.item = photoItem;
					entry.count = context.imageDao.countFolderImages();
					if (entry.count > 0) {
						items.add(entry);
					}
				} else {
					MediaEntry entry = new MediaEntry();
					entry.key = -10;
					if (entry.count > 0) {
						items.add(entry);
					}
				}
				VideoItem audioItem = context.videoDao.queryFolderVideo();
				if (audioItem != null) {
					MediaEntry entry = new MediaEntry();
					entry.key = -20;
					entry.item = audioItem;
					entry.count = context.videoDao.countFolderVideos();
					if (entry.count > 0) {
						items.add(entry);
					}
				} else {
					MediaEntry entry = new MediaEntry();
					entry.key = -20;
					if (entry.count > 0) {
						items.add(entry);
					}
				}
				// doPost reads items, mainFiles, subFiles and typeNames back by these indices, so
				// their order must stay in step with it.
				return new Object[] { items, mainFiles, subFiles, typeNames };
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void doPost(Object result) {
				// Results are applied after the task finishes; a failed pass (null) keeps the last.
				if (result == null) return;
				Object[] pass = (Object[]) result;
				items = (List<MediaEntry>) pass[0];
				mainFiles = (HashMap<String, ArrayList<MediaItem>>) pass[1];
				subFiles = (HashMap<String, ArrayList<MediaItem>>) pass[2];
				typeNames = (HashMap<Integer, String>) pass[3];
				applyResults();
			}
		};

		// The task's methods read the final constructor parameter, not this field, so the order of
		// these two assignments does not affect the task.
		this.context = context;
		// 保证轨迹模块先于事件模块初始化
		TrackManager.getDefault();
	}

	/**
	 * With isRefresh true a new pass is started first. The list returned is whatever items holds
	 * when load returns, and it changes only when doPost applies a pass.
	 */
	public List<MediaEntry> getItems(boolean isRefresh) {
		if (isRefresh) {
			load();
		}
		return items;
	}

	/**
	 * Looks up records by the device's bssid and uses only the first one. Returns null when none
	 * match. Otherwise returns a new entry built with the same cover and count rules as the load
	 * pass; its key, item and count stay unset when the record has neither a first image nor a
	 * record video.
	 */
	public MediaEntry findItem(Device device) {
		MediaEntry item = null;
		List<DeviceRecord> records = context.recordDao.queryByBssid(device.bssid);
		if (records.isEmpty()) {
			return item;
		}
		DeviceRecord record = records.get(0);
		item = new MediaEntry();
		// main
		ImageItem mainItem = context.imageDao.queryFirstImage(record.id);
		if (mainItem != null) {
			item.key = record.id;
			item.item = mainItem;
			item.count = context.videoDao.countVideos(record.id) + context.imageDao.countImages(record.id);
		} else {
			VideoItem subItem = context.videoDao.queryRecordVideo(record.id);
			if (subItem != null) {
				item.key = record.id;
				item.item = subItem;
				item.count = context.videoDao.countVideos(record.id);
			}
		}
		return item;
	}

	@Override
	public void start() {
		load();
	}
	
	@Override
	public synchronized void refresh() {
		load();
	}

	/**
	 * Starts the task with no input data and returns the current items field, which the started
	 * pass replaces only in doPost.
	 */
	public List<MediaEntry> load() {
		loadTask.start(null);
		return items;
	}

}
