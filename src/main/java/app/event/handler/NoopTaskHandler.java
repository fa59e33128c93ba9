/*
 * Handler whose constructor, start and refresh do nothing; the MediaScanManager argument is
 * ignored.
 */
package app.event.handler;

import app.download2.MediaScanManager;

public class NoopTaskHandler extends TaskHandler {

	public NoopTaskHandler(MediaScanManager context) {

	}

	@Override
	public void start() {
	}

	@Override
	public void refresh() {
	}
}
