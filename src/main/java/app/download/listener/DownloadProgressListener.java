package app.download.listener;

import app.update2.UpdateInfo;

import listeners.DownloadListener;

/**
 * Follows the download of an update package for a screen: the listener's calls, and the update
 * whose package is on the way.
 */
public abstract class DownloadProgressListener implements DownloadListener {
    public UpdateInfo updateInfo;
}
