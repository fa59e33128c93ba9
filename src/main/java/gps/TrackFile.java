/*
 * Describes one track file by type, start time, duration and name, along with its download
 * progress. Sorting uses startTime alone, while equality and hashing use type, startTime and
 * duration. As a result, the name and download state never affect set membership or indexOf.
 */
package gps;

import java.util.Collections;
import java.util.List;

public class TrackFile implements Comparable<TrackFile>{

	// 开始时间
	public  long startTime=0;
	// 持续时间
	public long duration=0;
	// 0:GPS压缩包 1:GPS文件 2:传感器压缩包 3:传感器文件
	public final int type;
	public String fileName;
	// 下载次数
	public int downloadCount=0;
	// 是否下载完成
	public boolean downloadOk=false;

	public TrackFile(final int type,final String name,final long targetTime,final long duration){
		this.type=type;
		this.fileName =name;
		this.startTime =targetTime;
		this.duration =duration;
	}

	@Override
	public String toString() {
		return "TrackFile{" +
				"type=" + this.type +
				", name='" + this.fileName + '\'' +
				", downNum=" + this.downloadCount +
				", isDownladOK=" + this.downloadOk +
				'}';
	}

	public static void sort(final List<TrackFile> files){
		Collections.sort(files);
	}

	/**
	 * Two files with the same start but a different type or duration compare as 0, yet they are
	 * not equal.
	 */
	@Override
	public int compareTo(final TrackFile another) {
		if(this.startTime > another.startTime)
			return 1;
		else if(this.startTime < another.startTime)
			return -1;
		else
			return 0;
	}

	@Override
	public boolean equals(final Object obj){
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (TrackFile.class != obj.getClass())
		{
			return false;
		}
		final TrackFile other = (TrackFile) obj;

		if (type != other.type)
		{
			return false;
		}
		if (this.startTime != other.startTime)
		{
			return false;
		}
		if (this.duration != other.duration)
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode(){
		// Combines type, startTime and duration with 31 multipliers, the same fields that equals
		// compares.
		return 31 * (31 * this.type + (int) (this.startTime ^ (this.startTime >>> 32))) + (int) (this.duration ^ (this.duration >>> 32));
	}

}
