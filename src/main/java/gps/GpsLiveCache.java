/*
 * Collects one period's GPRMC points and track points, along with peak speed, average speed and
 * distance figures. addPoint appends live fixes and raises peakSpeed. updateRoutes puts an earlier
 * batch in front of the cached points and adds track points not already present. updateLastPoint
 * trims stale leading points and puts a given point first, and updateSpeeds rescans all points.
 * clear resets everything for the next period.
 */
package gps;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GpsLiveCache {
	/**
	 * 当前周期内，GPS卫星探头采集的信息
	 */
	private ArrayList<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
	/**
	 * 当前周期内的GPS轨迹
	 */
	private ArrayList<TrackPointData> trackPoints = new ArrayList<TrackPointData>();
	/**
	 * Guards points, and is a separate object from the list because clear swaps in a new list;
	 * trackPoints is instead locked on the list object itself.
	 */
	private Object lock = new Object();
	/**
	 * 当前周期内的平均速度
	 */
	public float avgSpeed;
	/**
	 * 当前周期内的巅峰速度，单位：m/h
	 */
	public float peakSpeed;
	/**
	 * 当前周期内的累计里程
	 */
	public float totalDistance;
	
	/**清理缓存数据*/
	public void clear() {
		this.avgSpeed = 0;
		this.peakSpeed = 0;
		this.totalDistance = 0;
		synchronized (lock) {
			this.points = new ArrayList<GpsRmcInfo>();
		}
		synchronized (trackPoints) {
			this.trackPoints.clear();
		}
	};
	
	public void init() {
	}
	
	/**添加一个轨迹点*/
	public void addTrackPoint(TrackPointData point) {
		synchronized (trackPoints) {
			trackPoints.add(point);
		}
	};
	
	/**合并当前周期内的数据*/
	public synchronized void updateRoutes(List<GpsRmcInfo> lastGpsredis, List<TrackPointData> lastTrackPoints) {
		if (lastGpsredis.isEmpty()) {
			return;
		}
		
		// Defaults to the batch size, so the whole batch is prepended when every incoming point is
		// older than the first cached one. E.g. a cached head time of 5000 and incoming times
		// 3000, 4000, 5000, 6000 stop the scan at index 2, so 3000 and 4000 are prepended. The
		// scan treats the batch as ascending in time.
		int matchPosition = lastGpsredis.size();
		synchronized (lock) {
			if (!points.isEmpty()) {
				GpsRmcInfo firstpoint = points.get(0);
				for (int i=0;i<lastGpsredis.size();i++) {
					if (lastGpsredis.get(i).time>=firstpoint.time) {
						matchPosition = i;
						break;
					}
				}
				// 只在头部插入早于首个缓存点的数据
				if (matchPosition>=0) {
					final List<GpsRmcInfo> listGpsresulrAdd = lastGpsredis.subList(0, matchPosition);
					points.addAll(0,listGpsresulrAdd);
				}
			}else {
				points.addAll(lastGpsredis);
			}
			
			long addLastTime = points.get(points.size()-1).time;
		}
		
		synchronized (trackPoints) {
			// Skips a point when an existing one has the same type and an equal originalFlag, with
			// two null flags counting as equal; accepted points join trackPoints at once, so
			// repeats inside the batch are dropped too.
			for (TrackPointData point:lastTrackPoints) {
				boolean needAddPoint = true;
				for (TrackPointData p2:trackPoints) {
					if (point.type==p2.type && ((point.originalFlag==null && p2.originalFlag==null)
							|| (point.originalFlag!=null && point.originalFlag.equals(p2.originalFlag)))) {
						needAddPoint = false;
						break;
					}
				}		
				
				if (needAddPoint) {
					trackPoints.add(point);
				}
			}
		}
	}

	/**
	 * 添加一个GPRMC
	 */
	public void addPoint(GpsRmcInfo gpsRmcInfo) {
		this.peakSpeed = Math.max(gpsRmcInfo.getSpeed(), peakSpeed);
		synchronized (this.lock) {
			points.add(gpsRmcInfo);
		}
	}
	
	public void updateLastPoint(GpsRmcInfo gpsRealDataInfo, long firstGpsTime) {
		synchronized (lock) {
			// Drops only the leading run of points older than one second before firstGpsTime: with
			// 10000 the cutoff is 9000, so heads at 8000 and 8500 go and the scan stops at 9200.
			final long beginTime= firstGpsTime-1000;
			Iterator<GpsRmcInfo> iterator = points.iterator();
			while (iterator.hasNext()) {
				GpsRmcInfo info = iterator.next();
				if (info.time < beginTime)
					iterator.remove();
				else
					break;
			}
			points.add(0, gpsRealDataInfo);
		}	
	}
	
	public void updateSpeeds() {
		synchronized (lock) {
			this.avgSpeed = 0; 
			this.totalDistance = 0;
			Iterator<GpsRmcInfo> iter = points.iterator();
			GpsRmcInfo first = null;
			GpsRmcInfo last = null;
			while(iter.hasNext()) {
				last = iter.next();
				this.peakSpeed = Math.max(last.getSpeed(), this.peakSpeed);
				if(first == null) {
					first = last;
				}
		    }

			if (last != null && last != first) {
				this.avgSpeed = (this.totalDistance * 3600.0F)
						/ (last.time - first.time);
			}
		}
	}
	
	public int size(){
		return points.size();
	}
	
	
	@Override
	public String toString(){
		int size = size();
		if(size == 0)
			return "GpsLiveCacheTrackcache is empty.";
		return "cache.size:"+size+" "+points.get(0).timeStr+" "+points.get(size-1).timeStr;
	}

}
