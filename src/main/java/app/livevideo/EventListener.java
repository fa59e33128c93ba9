/*
 * Defines the callback that LiveVideoService uses to broadcast events by integer type, and a
 * playback-mode enum that parses a mode name and optional playback time. It can also attach the
 * device the mode applies to.
 */
package app.livevideo;

import app.device.Device;

public interface EventListener {

	void onEvent(int eventType, Object eventValue);

	/**
	 * Each constant is one shared instance, so device and playbackTime set through parse or
	 * parseFor are seen by every holder of that constant.
	 */
	enum PlaybackMode {
		live,
		playback,
		unknown;

		public Device device;
		public long playbackTime;

		private PlaybackMode() {
			playbackTime = 0;
		}

		/**
		 * A null or unknown name makes valueOf throw and yields unknown. For "playback" with a
		 * time that is not a number, mode is already playback when parseLong throws, so playback
		 * comes back with its previous playbackTime.
		 */
		public static PlaybackMode parse(String modeString, String playbackTime) {
			PlaybackMode mode = PlaybackMode.unknown;
			try {
				mode = PlaybackMode.valueOf(modeString);
				if (mode == PlaybackMode.playback) {
					mode.playbackTime = Long.parseLong(playbackTime);
				}
			} catch (Exception e) {
			}
			return mode;
		}

		public static PlaybackMode parseFor(String modeString, String playbackTime, Device dev) {
			PlaybackMode mode = parse(modeString, playbackTime);
			mode.device = dev;
			return mode;
		}

	}
}
