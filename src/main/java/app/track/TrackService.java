/*
 * Keeps the GPS track state for the connected camera and relays its live GPS data. On connection,
 * initForDevice runs on a background runnable: it rebuilds trackDir and the tracks list, then
 * sends the remote queries. addTrackFileNames and syncTrackFiles merge reported file names into
 * GpsTrack objects, match them with database records, and hand finished tracks to a runnable that
 * zips them. Live data enters through onGpsUpdate, which only stores the latest values and queues
 * points; a shared VStepRunnable then publishes them. onRelease allocates the fields, so it must
 * run before the other methods, and tracks is guarded by synchronizing on the list itself.
 */
package app.track;

import android.content.Context;

import app.config2.DeviceSupport;
import app.core.AppServices;
import app.device.Device;
import app.device2.DeviceManager2;
import app.nao.TrackProvider;
import app.playback.PlaybackFileInfo;
import prefs.Prefs;
import app.security.PlaybackListener;
import app.service.BaseService;
import app.status.StorageManager;
import app.track2.TrackManager;
import gps.GpsLiveCache;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;
import gps.SensorData;
import gps.TrackFile;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VStepRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered with the device manager in createSample, so device connect and disconnect callbacks
 * reach this instance.
 */
public class TrackService extends BaseService implements PlaybackListener {
	private static final String TAG = "TrackService";
	/**
	 * Cleared while initForDevice runs and on disconnect; set only after initForDevice has issued
	 * its queries.
	 */
	public boolean ready = false;
	public TrackDownloader trackStore;
	public IntHolder routeCache;

	/**
	 * Every read or change of this list locks on the list object; initForDevice replaces it with
	 * the list read from the device folder.
	 */
	public ArrayList<GpsTrack> tracks;
	private String trackDir;
	/**
	 * Filled by onGpsUpdate and drained by sendPendingPoints; replaced on disconnect, which drops
	 * points not yet sent.
	 */
	private LinkedList<TrackPointData> pendingPoints;
	/**
	 * Cache for findPointByTime: GPS points keyed by time for the files spanning rangeStart to
	 * rangeEnd in milliseconds.
	 */
	private HashMap<Long, GpsRmcInfo> pointsByTime;
	private long rangeStart, rangeEnd;
	/**
	 * True while a background reload of pointsByTime runs; other lookups return null during that
	 * time.
	 */
	private boolean reading = false;

	/**
	 * Gap in seconds (900 by default) that addTrackFiles allows after a database record ends
	 * before a file starts a separate track.
	 */
	public static int splitTime = 15 * 60;
	/**
	 * refreshRoute broadcasts the statistics and saves the sentence only when the live point count
	 * is a multiple of this value.
	 */
	public static int updateInterval = 3;

	private VStepRunnable updateTask;
	/**
	 * The last route published by refreshRoute; it is compared by identity with currentRoute so
	 * the same object is never sent twice.
	 */
	private GpsRmcInfo lastRoute;
	private GpsRmcInfo currentRoute;
	/**
	 * The last sensor sample published by updateGps; pendingGps holds the newest received one.
	 */
	private SensorData lastGps;
	private SensorData pendingGps;
	private GpsLiveCache stats;
	/**
	 * Allows only one packing runnable at a time; a snapshot offered while it is set is discarded.
	 */
	private boolean downloadBusy;
	private Object lock;

	public TrackService(Context context) {
		super(context);
	}

	/* ================== Service overrides ================== */

	@Override
	public void onRelease() {
		// Restores the saved split time, falling back to the current value; all collections and
		// helpers are created here.
		splitTime = (Integer) Prefs.get("track_split_time_tagint",
				Integer.valueOf(splitTime));
		lock = new Object();
		tracks = new ArrayList<GpsTrack>();
		routeCache = new IntHolder();
		pointsByTime = new HashMap<Long, GpsRmcInfo>();
		pendingPoints = new LinkedList<TrackPointData>();
		trackStore = new TrackDownloader(context, this);
		stats = new GpsLiveCache();
	}

	@Override
	public void createSample() {
		trackStore.registerListener();
		stats.init();
		AppServices.getInstance().deviceManager.addListener(this);
	}

	@Override
	public void onDeviceDisconnected(Device dev) {
		// Resets live statistics and stops the update task, so the next GPS update builds a fresh
		// task for the new device.
		stats.clear();
		ready = false;
		if (updateTask != null) {
			updateTask.destroy();
			updateTask = null;
		}
		pendingPoints = new LinkedList<TrackPointData>();
	}

	@Override
	public void onStart3() {
	}

	@Override
	public void onStop2(final Device dev) {
		VLog.v(TAG, TAG + "_connected_" + "connected start");
		// initForDevice sends blocking remote commands, so it runs on its own runnable named after
		// the device.
		new VRunnable("TrackService_connected_" + dev.ssid) {
			@Override
			public void vrun() {
				initForDevice(dev);
			}
		}.start();
	}

	/* ================== Public API ================== */

	public void setSplitTime(int seconds) {
		splitTime = seconds;
		// Saved so onRelease restores the value on the next start.
		Prefs.put("track_split_time_tagint", seconds);
	}

	/**
	 * Track divide time 15 min by default
	 */
	public boolean setDivideTime() {
		Device dev = AppServices.getInstance().deviceManager.getCurrentDevice();
		// Sends splitTime to the current device; success means a faultNo of 0.
		return RemoteCommandExecutor.executeCommand(
				dev, CameraCommand.GPS_SET_TrackDivideTime, Integer.valueOf(splitTime)).faultNo == 0;
	}

	public void queryTrackFiles() {
		Device dev = AppServices.getInstance().deviceManager.getCurrentDevice();
		// Sends the three queries one after another without checking their results.
		RemoteCommandExecutor.executeCommand(dev,
				CameraCommand.TRACK_FILES_QUERY, null);
		RemoteCommandExecutor.executeCommand(dev,
				CameraCommand.GPS_FILE_TAR_QUERY, null);
		RemoteCommandExecutor.executeCommand(dev,
				CameraCommand.GSENSOR_FILE_TAR_QUERY, null);
	}

	public boolean queryGpsState(Device dev) {
		return RemoteCommandExecutor.executeCommand(
				dev, CameraCommand.GPS_STATE_QUERY, null).faultNo == 0;
	}

	/**
	 * Registers a track for each unknown total file and downloads the track
	 * points of recent tracks or tracks whose total file is missing locally
	 */
	public void addTrackFileNames(Device dev, ArrayList<String> names) {
		if (names == null)
			return;
		// Matches a 14-digit camera time, an underscore, 1 to 8 digits and ".txt"; only the time
		// part is used here.
		Pattern pattern = Pattern
				.compile("([0-9]{14})_([0-9]{1,8}).txt");
		Matcher matcher;
		for (String fileName : names) {
			matcher = pattern.matcher(fileName);
			if (!matcher.matches())
				continue;
			long createTime = MapUtils.parseCameraTimeStr(
					matcher.group(1), true);
			// A track is known if its startTime equals the parsed time exactly; otherwise a track
			// with zero duration is created and marked for database insertion.
			boolean flag = false;
			synchronized (tracks) {
				for (GpsTrack track : tracks) {
					if (track.startTime == createTime) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					GpsTrack newTrack = new GpsTrack(trackDir, createTime, 0L);
					newTrack.create();
					newTrack.totalName = fileName;
					newTrack.needInsertDb = true;
					tracks.add(newTrack);
				}
			}
		}
		// Copies the sorted list so the downloads below run without holding the lock.
		ArrayList<GpsTrack> snapshot = new ArrayList<GpsTrack>();
		synchronized (tracks) {
			GpsTrack.sortByStart(tracks, false);
			snapshot.addAll(tracks);
		}
		for (GpsTrack track : snapshot) {
			if (StringUtils.isEmpty(track.totalName))
				continue;
			// Recent tracks are downloaded again on every call; older ones only when their total
			// file is absent locally.
			if (track.isRecent()
					|| !new File(track.getFolderPath() + track.totalName)
					.exists()) {
				trackStore.downloadTrackPoints(track, dev);
			}
		}
	}

	public void syncTrackFiles(Device dev, ArrayList<String> gitFiles,
			ArrayList<String> gpxFiles, ArrayList<String> gstFiles,
			ArrayList<String> gsxFiles) {
		TrackProvider traceDao = TrackManager.getDefault().trackDb;
		// Each file kind gets its own type code; the duration field allows 8 digits for git and
		// gst names but 4 for gpx and gsx names.
		addTrackFiles(gitFiles, 0, "([0-9]{14})_([0-9]{1,8}).git");
		addTrackFiles(gpxFiles, 1, "([0-9]{14})_([0-9]{1,4}).gpx");
		addTrackFiles(gstFiles, 2, "([0-9]{14})_([0-9]{1,8}).gst");
		addTrackFiles(gsxFiles, 3, "([0-9]{14})_([0-9]{1,4}).gsx");
		synchronized (tracks) {
			GpsTrack.sortByStart(tracks, false);
		}
		// Stale records are purged only when more than two git or gst files, more than 20 tracks
		// and more than two playback files exist; then each pending record whose createTime
		// matches no track's startTime is deleted.
		if ((gitFiles != null && gitFiles.size() > 2)
				|| (gstFiles != null && gstFiles.size() > 2)) {
			List<PlaybackFileInfo> existingFiles = AppServices.getInstance().liveVideoService
					.getPlaybackList(dev);
			if (tracks.size() > 20 && existingFiles.size() > 2) {
				ArrayList<MotionTrack> traces = traceDao
						.listPendingByDevice(dev.bssid);
				ArrayList<GpsTrack> trackSnapshot;
				synchronized (tracks) {
					for (MotionTrack trace : traces) {
						boolean deleted = true;
						for (GpsTrack track : tracks) {
							if (trace.createTime != track.startTime)
								continue;
							deleted = false;
							break;
						}
						if (deleted) {
							VLog.v(TAG, "deleteTrack " + "updateTrackList");
							traceDao.deleteTrack(trace);
							VLog.v(TAG, "updateTrackList()"
									+ " delete old track: " + trace.toString());
						}
					}
					// Only complete tracks are handed to the background packing step.
					trackSnapshot = new ArrayList<GpsTrack>();
					for (GpsTrack track : tracks) {
						if (track.isComplete())
							trackSnapshot.add(track);
					}
					processDownloadedTracks(dev, trackSnapshot);
				}
			}
		}
		synchronized (tracks) {
			for (GpsTrack track : tracks) {
				// New tracks get a database record, unless isImageQualityModelOrBlank holds for
				// the model, and the flag is cleared so this happens once; known tracks have their
				// stats refreshed.
				if (track.needInsertDb) {
					track.needInsertDb = false;
					if (!DeviceSupport.isImageQualityModelOrBlank(dev.model))
						TrackManager.getDefault().traceManager.getOrCreateTrack(track, dev);
				} else {
					TrackManager.getDefault().traceManager.fillTrackStats(dev, track, null);
				}
				// When updateFolderName reports a change, the record's duration is rewritten.
				if (track.updateFolderName()) {
					TrackManager.getDefault().trackDb.updateDuration(dev.bssid, track);
				}
			}
		}
		trackStore.cleanAndDownloadTracks(dev);
	}

	/**
	 * zip the downloaded tracks
	 * @param dev device
	 * @param trackSnapshot track folders
	 */
	private void processDownloadedTracks(final Device dev,
			final List<GpsTrack> trackSnapshot) {
		// Skips when packing is already running or there is nothing to pack.
		if (downloadBusy || trackSnapshot == null || trackSnapshot.isEmpty())
			return;
		downloadBusy = true;
		new VRunnable("doSometingOnTrackDownloadFinish") {
			@Override
			protected void onEnd() {
				// onEnd clears the busy flag, so a later sync can start a new packing run.
				downloadBusy = false;
			}

			@Override
			public void vrun() {
				for (GpsTrack track : trackSnapshot) {
					onTrackDownloadFinish(track, dev);
				}
			}
		}.start();
	}

	public void onTrackDownloadFinish(GpsTrack track, Device dev) {
		// Recent and incomplete tracks are skipped and left for a later call.
		if (track.isRecent())
			return;
		if (!track.isComplete()) {
			return;
		}
		TrackProvider dao = TrackManager.getDefault().trackDb;
		MotionTrack trace = dao.findByDeviceAndTime(dev.bssid,
				track.startTime);
		if (trace == null)
			return;
		// The first time a record is seen unfinished it is marked done; if its totalTime is 30 or
		// less, it is deleted instead of packed.
		if (!trace.isDone) {
			dao.updateDone(trace.id, true);
			if (trace.totalTime <= 30L) {
				VLog.v(TAG, "deleteTrack " + "DownloadFinish");
				dao.deleteTrack(trace);
				return;
			}
		}
		// A record that already has a resourcePath is not packed again.
		if (!StringUtils.isEmpty(trace.resourcePath))
			return;
		if (!AppServices.getInstance().configManager.isEnabled())
			return;

		// Serialises packing so two runs never write the same total file or zip at once.
		synchronized (lock) {
			String zipPath = packData(dev, track, trace);
			if (zipPath != null) {
				dao.updateResourcePath(trace.id, zipPath);
			}
		}
	}

	/**
	 * packaging downloaded trace to zip
	 * @param dev device
	 * @param track track whose folder is packed
	 * @param trace metadata
	 * @return file path
	 */
	private String packData(Device dev, GpsTrack track, MotionTrack trace) {
		// Appends the record as JSON to the track's total file, then zips every file in the track
		// folder; returns the zip's absolute path, or null if the folder is empty or no zip was
		// written.
		File total = new File(track.getFolderPath() + track.totalName);
		FileWriter writer = null;
		// the metadata is appended to the total file only when it exists
		if (total.exists()) {
			try {
				String json = TrackManager.getDefault().serverTrackStore.omapper.writeValueAsString(trace);
				writer = new FileWriter(total, true);
				writer.append(json);
			} catch (Exception e) {
				VLog.e(TAG, e);
			} finally {
				IoUtils.closeSilently(writer);
			}
		} else {
			IoUtils.closeSilently(writer);
		}
		File dir = new File(track.getFolderPath());
		File[] fileList = dir.listFiles();
		if (fileList == null || fileList.length == 0)
			return null;
		List<File> fileListForZip = new ArrayList<File>();
		File fileDir = new File(track.getFolderPath());
		File[] files = fileDir.listFiles();
		if (files != null) {
			for (File f : files) {
				fileListForZip.add(f);
			}
		}
		String resDir = StorageManager.getPackageDirFor(dev, 2);
		FileUtils.createIfNoExists(resDir);
		String zipName = track.folderName + "@" + dev.devUuid + ".zip";
		File zipFile = new File(resDir + zipName);
		CommonUtil.zipFiles(fileListForZip, zipFile, track.folderName);
		VLog.v(TAG, "doPackData " + zipFile.exists() + " "
				+ zipFile.getAbsolutePath());
		return zipFile.exists() ? zipFile.getAbsolutePath() : null;
	}

	/* ================== GPS / track point aggregation ================== */

	/**
	 * Gps related message enter，deal from thread pool
	 */
	public void onGpsUpdate(SensorData sensor, GpsRmcInfo rmcInfo,
			TrackPointData track) {
		// Counts usable inputs; currentRoute is stored even when invalid, but only a valid route
		// counts and feeds the statistics.
		int flag = 0;
		if (sensor != null) {
			pendingGps = sensor;
			flag += 1;
		}
		if (rmcInfo != null) {
			currentRoute = rmcInfo;
			if (rmcInfo.valid) {
				flag += 1;
				stats.addPoint(rmcInfo);
			}
		}
		if (track != null) {
			flag += 1;
			// Keeps a local reference so the same queue object is locked and appended to, even if
			// a disconnect swaps the field.
			LinkedList<TrackPointData> queue = pendingPoints;
			synchronized (queue) {
				queue.add(track);
			}
			stats.addTrackPoint(track);
		}
		if (flag > 0) {
			startUpdateTask();
		}
	}

	private void updateGps() {
		SensorData sensor = pendingGps;
		// Publishes only a valid sample that is a different object from the last one published.
		if (sensor == null || !sensor.valid)
			return;
		if (sensor == lastGps)
			return;
		lastGps = sensor;
		dispatchMessage(721156, sensor);
	}

	/**
	 * Pops one point per lock hold so producers are not blocked while each point is dispatched.
	 */
	private void sendPendingPoints() {
		while (true) {
			TrackPointData point;
			LinkedList<TrackPointData> queue = pendingPoints;
			synchronized (queue) {
				if (queue.isEmpty())
					break;
				point = queue.removeFirst();
			}
			dispatchMessage(721157, point);
		}
	}

	private void refreshRoute(DeviceManager2 dm,
			Device dev) {
		// Copies the newest valid route's sentence and speed to the device; for example, at a
		// stats size of 6 with an interval of 3, it also broadcasts the stats and stores the
		// sentence in the device table, but at 7 it does not.
		GpsRmcInfo current = currentRoute;
		if (current == null || !current.valid)
			return;
		if (lastRoute == current)
			return;
		lastRoute = current;
		dev.cacheKey = current.getRmcSentence();
		dev.currentRate = current.getSpeed();
		dispatchMessage(720898, current);
		if (stats.size() % updateInterval == 0) {
			dispatchMessage(721154, stats);
			dm.deviceDao.updateGpsRmc(dev.bssid, dev.cacheKey);
		}
	}

	public void startUpdateTask() {
		// The task is created on the first update after each device start. Later calls only resume it.
		if (updateTask == null) {
			updateTask = new VStepRunnable("TrackService.updateCurLocation") {
				// The device is captured when the task is built and fetched again whenever it is
				// null or no longer connected.
				DeviceManager2 userManager = AppServices.getInstance().deviceManager;
				Device device = userManager.getCurrentDevice();

				@Override
				public void onStep() {
					if (device == null || !device.isConnected) {
						device = userManager.getCurrentDevice();
					}
					// Each step publishes sensor data, then the route, then drains queued points.
					if (device == null)
						return;
					updateGps();
					refreshRoute(userManager, device);
					sendPendingPoints();
				}
			};
			updateTask.setExecutor(VThreadPool.getInstance().getThreadPool());
		}
		updateTask.resume();
	}

	/**
	 * Prepares the track folder and track list of the device and, unless it
	 * is a mix3, queries its GPS state and track files
	 * @param dev device
	 */
	public void initForDevice(Device dev) {
		ready = false;
		// The track folder is per device, built from its trimmed bssid.
		trackDir = StorageManager.trackDir
				+ FileUtils.forceTrimFileName(dev.bssid) + "/";
		FileUtils.createIfNoExists(trackDir);
		tracks = trackStore.listTrackDirs(dev, trackDir);
		routeCache = new IntHolder();

		String modelName = DeviceSupport.getModelName(dev);
		// For one model name the remote queries are skipped, so the track list stays as read from
		// local folders.
		if (!"DDPai mix3".equals(modelName)) {
			queryGpsState(dev);
			setDivideTime();
			TrackManager.getDefault().traceManager.restoreNativeTracks(dev);
			queryTrackFiles();
		}

		ready = true;
	}

	public void resetTrackLists() {
		synchronized (tracks) {
			for (GpsTrack track : tracks) {
				// Empties each track's file lists so a following sync rebuilds them from fresh
				// names.
				track.gpsTarFiles = new ArrayList<>();
				track.gpsFiles = new ArrayList<>();
				track.sensorTarFiles = new ArrayList<>();
				track.sensorFiles = new ArrayList<>();
			}
		}
	}

	/**
	 * Falls back to the last published route when the newest one is missing or invalid.
	 */
	public GpsRmcInfo getCurrentRoute() {
		GpsRmcInfo current = currentRoute;
		if (current != null && current.valid)
			return current;
		return lastRoute;
	}

	public GpsTrack findTrackByTime(long createTime) {
		// a time beyond Integer.MAX_VALUE seconds asks for the track still being recorded
		boolean isRecent = createTime >= Integer.MAX_VALUE * 1000L;
		// The threshold is 2147483647000 ms; at or above it the first recent track is returned
		// with its sensor, elevation and speed fields filled from live data.
		synchronized (tracks) {
			for (GpsTrack track : tracks) {
				if (isRecent) {
					if (!track.isRecent())
						continue;
					if (track.sensorStatus != 1
							&& lastGps != null && lastGps.valid) {
						track.sensorStatus = 1;
					}
					// An altitude of 10000.0 is not counted as elevation data.
					if (!track.containElevation && lastRoute != null
							&& lastRoute.altitude != 10000.0) {
						track.containElevation = true;
					}

					if (track.peakSpeed == 0 && stats != null) {
						stats.updateSpeeds();
						track.peakSpeed = (int) stats.peakSpeed;
						track.avgSpeed = (int) stats.avgSpeed;
						track.totalMileage = (int) stats.totalDistance;
					}
					return track;
				} else {
					// The bounds are inclusive: startTime 1000 with duration 500 matches any time
					// from 1000 to 1500.
					if (track.startTime <= createTime
							&& createTime <= track.startTime
							+ track.duration) {
						return track;
					}
				}
			}
		}
		return null;
	}

	public GpsRmcInfo findPointByTime(final long createTime) {
		// Returns a cached point only on an exact time key within the loaded range; otherwise it
		// starts a background reload and returns null, so callers must ask again.
		if (reading)
			return null;
		if (createTime >= rangeStart && rangeEnd >= createTime)
			return pointsByTime.get(Long.valueOf(createTime));
		reading = true;
		new VRunnable("findPointByTime_read_gpxfile") {
			@Override
			protected void onEnd() {
				super.onEnd();
				reading = false;
			}

			@Override
			public void vrun() {
				// The range is reset first so lookups during the reload miss the old data.
				rangeStart = rangeEnd = 0;
				pointsByTime = new HashMap<Long, GpsRmcInfo>();
				GpsTrack track = findTrackByTime(createTime);
				if (track != null) {
					List<TrackFile> targetFiles = track.findFiles(createTime, 1);
					for (TrackFile file : targetFiles) {
						String fullPath = track.getFolderPath() + file.fileName;
						List<GpsRmcInfo> points = MapUtils.getRoutesByFlie(null,
								new File(fullPath), null);
						// A rangeStart of 0 marks the first file read; later files widen the
						// range.
						if (rangeStart == 0) {
							rangeStart = file.startTime;
							rangeEnd = file.startTime + file.duration;
						} else {
							rangeStart = Math.min(rangeStart, file.startTime);
							rangeEnd = Math.max(rangeEnd, file.startTime
									+ file.duration);
						}
						for (GpsRmcInfo route : points)
							pointsByTime.put(route.time, route);
					}
				}
				// When nothing loads, the runnable sleeps for 5 seconds before onEnd clears
				// reading, so lookups in that time return null instead of starting a new reload.
				if (pointsByTime.isEmpty())
					TimeUtils.sleep(5000);
			}
		}.start();
		return null;
	}

	public GpsLiveCache getStats() {
		return stats;
	}

	public String getTrackDir() {
		return trackDir;
	}

	/* ================== Internal helpers ================== */

	private void addTrackFiles(ArrayList<String> files, int type, String regex) {
		if (files == null || regex == null)
			return;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher;
		List<MotionTrack> existingTraces = TrackManager.getDefault().trackDb.queryAll();
		for (String fileName : files) {
			matcher = pattern.matcher(fileName);
			if (!matcher.matches())
				continue;
			long createTime = MapUtils.parseCameraTimeStr(matcher.group(1),
					true);
			// Converts the duration field from seconds to milliseconds; "900" becomes 900000.
			long duration = Integer.parseInt(matcher.group(2)) * 1000;
			TrackFile trackFile = new TrackFile(type, fileName, createTime,
					duration);
			boolean inserted = false;
			synchronized (tracks) {
				for (GpsTrack existingTrack : tracks) {
					// Existing tracks get the first chance to take the file through addFile.
					if (existingTrack.addFile(trackFile)) {
						inserted = true;
						break;
					}
				}
			}
			if (!inserted) {
				boolean needInsert = true;
				long effectiveStartTime = createTime;
				long effectiveDuration = duration;
				// Looks for a record starting at or before the file whose end plus splitTime lies
				// after the file's start; for a record at T with totalTime 600 and splitTime 900,
				// a file starting before T+1500000 takes the record's start and span, and no
				// insert is needed.
				for (MotionTrack trace : existingTraces) {
					if (trace.createTime > createTime)
						continue;
					long splitBoundary = trace.createTime
							+ (long) trace.totalTime * 1000 + splitTime * 1000;
					if (createTime < splitBoundary) {
						effectiveStartTime = trace.createTime;
						effectiveDuration = (long) trace.totalTime * 1000;
						needInsert = false;
						break;
					}
				}
				GpsTrack newTrack = new GpsTrack(trackDir,
						effectiveStartTime, effectiveDuration);
				newTrack.create();
				newTrack.addFile(trackFile);
				newTrack.needInsertDb = needInsert;
				synchronized (tracks) {
					tracks.add(newTrack);
				}
			}
		}
	}
}
