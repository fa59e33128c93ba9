/*
 * Holds a battery reading as level, scale and charge status, turns it into a whole percentage, and
 * decides low battery with charging taken into account. equals and hashCode both use all three
 * fields, so two readings with the same values are treated as the same.
 */
package app.device4;

import android.os.BatteryManager;

/**
 * 电池信息封装 不是线程安全的
 * 
 */
public class BatteryInfo {
	public int level;
	public int scale;
	public int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

	public BatteryInfo() {
	}

	public BatteryInfo(int level, int scale, int status) {
		this.level = level;
		this.scale = scale;
		this.status = status;
	}

	/**
	 * Integer division rounds down, e.g. level 45 of scale 200 gives 22; a zero scale gives 0
	 * instead of dividing by zero.
	 */
	public int getPercent() {
		if (scale == 0) {
			return 0;
		}
		return level * 100 / scale;
	}

	/**
	 * 是否低电量的判断要参考充电状态
	 */
	public boolean isLowBattery() {
		// Charging at 12% is not low, but the same 12% while not charging is low; charging at 8%
		// is still low.
		if(isCharging() && getPercent() >= 10){
			return false;
		}
		return getPercent() <= 15;
	}

	public boolean isCharging() {
		return status == BatteryManager.BATTERY_STATUS_CHARGING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + level;
		result = prime * result + scale;
		result = prime * result + status;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so an instance of a subclass never equals a plain BatteryInfo.
		if (BatteryInfo.class != obj.getClass())
			return false;
		BatteryInfo other = (BatteryInfo) obj;
		if (level != other.level)
			return false;
		if (scale != other.scale)
			return false;
		if (status != other.status)
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "VPatteryInfo [level=" + level + ", scale=" + scale + ", status=" + status + "]";
	}
}
