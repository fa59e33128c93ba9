/*
 * Models one recorded drive stored as a folder under rootPath, named from the start time and the
 * duration in seconds. Its GPS and sensor files are kept in four TrackFile lists by type. addFile
 * puts a file into its list and stretches duration to cover it. scanFiles rebuilds gpsFiles from
 * the folder and restores the current GPS_*.txt name along with the alreadyTime, alreadyEvt and
 * alreadyTake counters encoded in it. nextPendingFile and isComplete report what still has to be
 * downloaded, and gpsFiles doubles as the lock for findFiles and scanFiles.
 */
package gps;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.track.TrackService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 行车轨迹
 */
public class GpsTrack {
	public String folderName;
	public String fileName;
	public String rootPath;
	public String totalName;
	public ArrayList<TrackFile> gpsTarFiles = new ArrayList<TrackFile>();
	public ArrayList<TrackFile> gpsFiles = new ArrayList<TrackFile>();
	public ArrayList<TrackFile> sensorTarFiles = new ArrayList<TrackFile>();
	public ArrayList<TrackFile> sensorFiles = new ArrayList<TrackFile>();
	public boolean needInsertDb=false;
	public int sensorStatus = 1;
	public int avgSpeed=0;
	public int peakSpeed=0;
	public int totalMileage=0;
	public boolean containElevation=false;
	public GpsRmcInfo startPoint;
	public GpsRmcInfo endPoint;
	public long startTime=0;
	public long duration=0;
	/*已经录制的时间,如果轨迹尚未完成，这次发现轨迹继续记录的位置*/
	public long alreadyTime =0;
	public int alreadyEvt=0;
	public int alreadyTake=0;

	public GpsTrack(final String rootPath) {
		this.rootPath = rootPath;
	}

	public GpsTrack(final String rootPath,final long startTime,final long duration) {
		this.rootPath = rootPath;
		this.startTime=startTime;
		this.duration=duration;
	}

	/**
	 * Orders by startTime, ascending when asc is true and descending otherwise; equal starts
	 * compare as 0.
	 */
	public static void sortByStart(final List<GpsTrack> gpsTracks,final boolean asc){
		Collections.sort(gpsTracks,new Comparator<GpsTrack>(){
			public int compare(final GpsTrack o1,final GpsTrack o2){
				if(o1.startTime > o2.startTime)
					return !asc?-1:1;
				else if(o1.startTime < o2.startTime)
					return asc?-1:1;
				else
					return 0;
			}
		});
	}

	/**
	 * Names whose leading timestamp starts with 1970 are rejected, and scanFiles deletes such .gpx
	 * files.
	 */
	public static boolean isValidTimestamp(final String filename){
		return !filename.startsWith("1970");
	}
	
	public static void sortFiles(final List<TrackFile> files,final boolean asc ){
		Collections.sort(files,new Comparator<TrackFile>(){
			public int compare(final TrackFile o1,final TrackFile o2){
				if(o1.startTime > o2.startTime)
					return !asc?-1:1;
				else if(o1.startTime < o2.startTime)
					return asc?-1:1;
				else
					return 0;
			}
		});
	}

	/**
	 * Returns the gpsFiles entry whose span covers start, followed by later entries up to count in
	 * total, or an empty list when no file covers start. E.g. with files 0–60000 and 60000–120000
	 * and start 70000, the first file ends too early, while the second starts at 60000 ≤ 70000 and
	 * is returned first. Even a count below 1 yields the covering file.
	 */
	public ArrayList<TrackFile> findFiles(final long start,final int count){
		final ArrayList<TrackFile> _return = new ArrayList<TrackFile>();
		TrackFile before = null;
		TrackFile cur = null;
		synchronized (this.gpsFiles) {
			if(this.gpsFiles.isEmpty())
				scanFiles();
			for (final TrackFile element : gpsFiles) {
				before = cur;
				cur = element;
				if(cur.startTime + cur.duration < start){
					continue;
				}
    			else if(cur.startTime <= start)
    				before = cur;
				break;
			}
			// When the loop stopped at a file starting after start, before holds the earlier file,
			// which ended before start, so this test fails and nothing is returned.
			if(before!=null && before.startTime + before.duration >= start)
				_return.add(before);
			else
				return  _return;

			if(count == 1)
				return _return;

			// 继续添加其后的文件，直到达到count个
			int startIndex = gpsFiles.indexOf(before) + 1;
			// startIndex comes from indexOf, which matches by TrackFile.equals on type, start and
			// duration, so it finds before's position in the sorted list.
			Iterator<TrackFile> iterator = this.gpsFiles.subList(startIndex, this.gpsFiles.size()).iterator();
			while(iterator.hasNext()){
				if(_return.size()>=count)
					break;
				final TrackFile v = iterator.next();

				_return.add(v);
			}
		}

		return _return;
	}

	public void create() {
		try {
			// The folder name is the formatted start time plus the duration in whole seconds; the
			// already counters are reset so the first track file name carries zeros.
			this.folderName = MapUtils.formatCameraTimeStr(this.startTime,false)+"_"+this.duration/1000;
			VLog.v("GpsTrack", "trackFolderName:"+ this.folderName+" "+this.startTime);
			FileUtils.createIfNoExists(getFolderPath());
			alreadyTime =0;
			alreadyEvt =0;
			alreadyTake=0;
			this.fileName = buildFileName();
			new File(getTrackFilePath()).createNewFile();
			VLog.v("GpsTrack","createTrack() "+toString());
		} catch (final IOException e) {
			VLog.e("GpsTrack.createTrack()",e);
		}
	}

	/**
	 * Accepts files starting between the track start and splitTime seconds after its current end,
	 * e.g. start 0, duration 60000 and splitTime 60 allow starts up to 120000 ms. Files with a
	 * duration under 1 ms or an unknown type are accepted but not stored.
	 */
	public boolean addFile(final TrackFile mfile){
		if(mfile.startTime < this.startTime){
			//not ok;
			return false;
		}
		// 超出轨迹结束时间一个分段时长以上
		if(mfile.startTime > this.startTime+this.duration+ TrackService.splitTime*1000){
			//not ok;
			return false;
		}

		if(mfile.duration < 1) {
			VLog.v("GpsTrack", "addTrackFile exception: "+mfile);
			return true;
		}

		// 0:GPS压缩包 1:GPS文件 2:传感器压缩包 3:传感器文件
		ArrayList<TrackFile> listFile = null;
		switch (mfile.type){
			case 0:
				listFile = this.gpsTarFiles;
				break;
			case 1:
				listFile = this.gpsFiles;
				break;
			case 2:
				listFile = this.sensorTarFiles;
				break;
			case 3:
				listFile = this.sensorFiles;
				break;
			default:
				return true;
		}

		if(listFile!=null &&  !listFile.contains(mfile)){
			listFile.add(mfile);
		}

		// Stretches duration to the file's end: a track start of 1000 and a file starting at 50000
		// that lasts 30000 give 79000, which replaces any smaller duration.
		final long last = mfile.startTime+mfile.duration-this.startTime;
		if(last>this.duration)
			this.duration = last;

		return true;
	}

	/**
	 * Produces GPS_<start>_<alreadyTime seconds>_<evt>_<take>.txt, the form scanFiles reads back
	 * through its first pattern.
	 */
	public String buildFileName(){
		return "GPS_"+MapUtils.formatCameraTimeStr(this.startTime,false)
		+"_"+alreadyTime /1000
		+"_"+alreadyEvt
		+"_"+alreadyTake
		+".txt";
	}

	public ArrayList<TrackFile> getFilesAfterAlready(){
		final ArrayList<TrackFile> _return = new ArrayList<TrackFile>();
		final long already = this.startTime+alreadyTime;
		for (final TrackFile mfile : this.gpsFiles) {
			if(mfile.downloadOk && mfile.startTime>=already){
				_return.add(mfile);
			}
		}
		return _return;
	}

	/**
	 * Checks in a fixed order: GPS archives, GPS files, sensor archives, then sensor files. A
	 * plain file whose copy is already in the folder is marked downloadOk as a side effect and
	 * skipped, while archives are judged by their flag only.
	 */
	public TrackFile nextPendingFile(){
		for (final TrackFile mFile : this.gpsTarFiles)
			if(!mFile.downloadOk)
				return mFile;

		for (final TrackFile gpsFile : this.gpsFiles) {
			if(gpsFile.downloadOk)
				continue;

			final File file = new File(getFolderPath()+gpsFile.fileName);
			if (file.exists()) {
				gpsFile.downloadOk = true;
				continue;
			}
			return gpsFile;
		}

		for (final TrackFile mFile : this.sensorTarFiles)
			if(!mFile.downloadOk)
				return mFile;

		for (final TrackFile sensorFile : this.sensorFiles) {
			if(sensorFile.downloadOk)
				continue;

			final File file = new File(getFolderPath()+sensorFile.fileName);
			if (file.exists()) {
				sensorFile.downloadOk = true;
				continue;
			}
			return sensorFile;
		}

		return null;
	}

	public String getTrackFilePath() {
		return this.rootPath + this.folderName + "/" + this.fileName;
	}

	public String getFolderPath() {
		return this.rootPath+this.folderName+"/";
	}

	public boolean isComplete(){
		return nextPendingFile()==null;
	}

	public boolean isRecent(){
		final long endTime=this.startTime+this.duration;
		// True when the track end lies within splitTime seconds of the current clock, either
		// before or after.
		return (Math.abs(endTime -System.currentTimeMillis()))< TrackService.splitTime*1000;
	}

	public void scanFiles() {
		File[] list = null;
		final File folder = new File(getFolderPath());
		list = folder.listFiles();
		// A missing or empty folder leaves every field unchanged.
		if (list == null || list.length == 0) {
			VLog.v("GpsTrack.scan", getFolderPath() + " list files is null");
			return;
		}
		// Starts from the current entries so earlier downloads survive; the set drops files that
		// are equal by type, start and duration.
		final HashSet<TrackFile> scanFiles = new HashSet<TrackFile>();
		TrackFile dFile;
		synchronized (this.gpsFiles) {
			scanFiles.addAll(this.gpsFiles);
		}

		final Pattern pt = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
		final Pattern ptTar = Pattern.compile("([0-9]{14})_([0-9]{1,4}).gpx");
		final Pattern ptSensorTar = Pattern.compile("([0-9]{14})_([0-9]{1,4}).gsx");
		Matcher mclxx;
		for (final File element : list) {
			// .gpx 轨迹文件
			mclxx = ptTar.matcher(element.getName());
			if (mclxx.matches()) {
				if(!isValidTimestamp(element.getName())){
					VLog.v("GpsTrack","TrackFile1 isFileNameValid "+element.getName());
					element.delete();
				}else{
					final String name = element.getName();
					final long fileStart = MapUtils.parseCameraTimeStr(mclxx.group(1),true);
					final long fileDuration = (Integer.parseInt(mclxx.group(2))) * 1000;
					// A .gpx archive found on disk is registered as an already downloaded type 1
					// GPS file, with its duration taken from the seconds group.
					dFile = new TrackFile(1, name, fileStart,
							fileDuration);
					dFile.downloadOk = true;
					scanFiles.add(dFile);
				}
			}else if ((mclxx = pt.matcher(element.getName())).matches()) {
	    		String _evt = mclxx.group(4);
				String _take = mclxx.group(5);
				if(_take!=null && _evt!=null ){
					final long _time = (Integer.parseInt(mclxx.group(2))) * 1000;
					final int _txtEvt = Integer.parseInt(_evt);
					final int _txtTake= Integer.parseInt(_take);
					// Keeps the name with the greatest alreadyTime, then alreadyEvt, then
					// alreadyTake, comparing against values updated during the loop; a .txt name
					// without the evt and take groups is left alone.
					if(this.fileName == null || _time>alreadyTime
							|| (_time==alreadyTime && (_txtEvt>alreadyEvt
							|| (_txtEvt==alreadyEvt && _txtTake>=alreadyTake)))){
						this.fileName = element.getName();
						this.alreadyTime = _time;
						this.alreadyEvt =_txtEvt;
						this.alreadyTake=_txtTake;
					}
				}
			}else if (!ptSensorTar.matcher(element.getName()).matches()) {
				// 删除无法识别的文件
				element.delete();
				VLog.v("GpsTrack","TrackFile3 isFileNameValid "+element.getName());
			}
		}

		// No track file was found, so the folder and an empty track file named from the current
		// counters are created.
		if(this.fileName==null){
			folderName = MapUtils.formatCameraTimeStr(this.startTime,false)
									+"_"+this.duration/1000;
			FileUtils.createIfNoExists(getFolderPath());
			fileName = buildFileName();
			try {
				if(!new File(getTrackFilePath()).exists())
					new File(getTrackFilePath()).createNewFile();
			} catch (final IOException e) {
				VLog.e("GpsTrack", "GpsTrack.scan().createFile", e);
			}
		}

		synchronized (this.gpsFiles) {
			this.gpsFiles.clear();
			this.gpsFiles.addAll(scanFiles);
			TrackFile.sort(this.gpsFiles);
			// Called for its side effect of marking GPS and sensor files already on disk as
			// downloaded.
			nextPendingFile();
		}
	}

	public boolean updateFolderName() {
		try {
			//取进入已完成时间和估计时间中较晚的一个 重命名路径
			this.duration = this.alreadyTime > this.duration ? this.alreadyTime
					: this.duration;
			// Duration first grows to alreadyTime if that is later; the folder is renamed only
			// when the resulting name differs, and folderName changes only if the rename succeeds.
			final String newFolderName = MapUtils.formatCameraTimeStr(this.startTime,false)
										+"_"+this.duration/1000;
			if (!this.folderName.equals(newFolderName)) {
				final File oldPath = new File(this.rootPath + this.folderName + "/");
				final File newPath = new File(this.rootPath + newFolderName + "/");
				if (oldPath.renameTo(newPath)) {
					this.folderName = newFolderName;
					return true;
				}
			}
		} catch (final Exception e) {
			VLog.e("GpsTrack.updateTrackFolderName", e);
		}

		return false;
	}

	@Override
	public String toString() {
		return "GpsTrack{" +
			"trackFolderName='" + this.folderName + '\'' +
			", trackFileName='" + this.fileName + '\'' +
			", rootPath='" + this.rootPath + '\'' +
			", trackTotalName='" + this.totalName + '\'' +
			", gpsTarNames=" + this.gpsTarFiles +
			", gpsFileNames=" + this.gpsFiles +
			", sensorTarNames=" + this.sensorTarFiles +
			", sensorFileNames=" + this.sensorFiles +
			", isNeedInsertDb=" + this.needInsertDb +
			", sensorStatus=" + this.sensorStatus +
			", avgSpeed=" + this.avgSpeed +
			", peakSpeed=" + this.peakSpeed +
			", totalMileage=" + this.totalMileage +
			", isContainElevation=" + this.containElevation +
			", start=" + this.startTime +
			", duration=" + this.duration +
			", alreadyTime=" + this.alreadyTime +
			", alreadyEvt=" + this.alreadyEvt +
			", alreadyTake=" + this.alreadyTake +
			'}';
	}
}
