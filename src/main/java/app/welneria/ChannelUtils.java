/*
 * Converts between a device's before and after event recording durations and a mode code from 0 to
 * 3. Each code stands for an equal pair: 0 and 0, 5 and 5, 10 and 10, or 15 and 15. The two
 * methods are inverses of each other for those four pairs only.
 */
package app.welneria;

import app.device.DeviceParams;

public class ChannelUtils {

	/**
	 * 根据事件前后时长得出模式
	 * @return 0 自动；1、2、3 分别对应前后各 5、10、15
	 */
	public static int toModeCode(DeviceParams deviceParams) {
		// Any pair that is not one of the four equal pairs keeps code 0, the same as automatic;
		// for example, before 5 and after 10 gives 0.
		int modeCode = 0;

		if ((deviceParams.eventBefore == 0 && deviceParams.eventAfter == 0)) {
		} else {
			if (deviceParams.eventBefore == 5 && deviceParams.eventAfter == 5) {
				modeCode = 1;
			} else if (deviceParams.eventBefore == 10 && deviceParams.eventAfter == 10) {
				modeCode = 2;
			} else if (deviceParams.eventBefore == 15 && deviceParams.eventAfter == 15) {
				modeCode = 3;
			}
		}
		return modeCode;
	}

	public static int[] toChannelValues(int modeCode_) {
		// Codes outside 0 to 3 leave both slots at Java's default 0, the same as code 0; for
		// example, toChannelValues(2) gives {10, 10}.
		int[] channel = new int[2];
		if (modeCode_ == 0) {// 自动
			channel[0] = 0;
			channel[1] = 0;
		} else if (modeCode_ == 1) {
			channel[0] = 5;
			channel[1] = 5;
		} else if (modeCode_ == 2) {
			channel[0] = 10;
			channel[1] = 10;
		} else if (modeCode_ == 3) {
			channel[0] = 15;
			channel[1] = 15;
		}
		return channel;
	}
}
