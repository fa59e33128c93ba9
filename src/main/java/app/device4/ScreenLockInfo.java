/*
 * Holds whether the screen is on and whether it is locking, and treats the device as locked when
 * either the screen is off or it is locking.
 */
package app.device4;

/**
 * 屏幕状态信息
 */
public class ScreenLockInfo {
	public  boolean screenOn = true;
	public  boolean screenLocking = false;

	public ScreenLockInfo() {
	}

	public ScreenLockInfo(boolean screenOn, boolean screenLocking) {
		this.screenOn = screenOn;
		this.screenLocking = screenLocking;
	}
	
	/**
	 * 是否锁定
	 */
	public boolean isLocked(){
		return !screenOn || screenLocking;
	}
	@Override
	public String toString() {
		return "VScreenLockInfo [isScrrenOn=" + screenOn + ", isScreenLocking="
				+ screenLocking + "]";
	}
}
