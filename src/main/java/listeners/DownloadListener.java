package listeners;

import errors.CodeException;

/**
 * Follows one file download: onStart with its size, onProgress with the bytes so far, then
 * onSuccess with the saved path, onCancel when isCancelled turned true, or onError. onStatus
 * carries a downloader's note on the way. Listeners override only what they follow.
 */
public interface DownloadListener {
    default void onStart(long size) {
    }

    void onProgress(long bytes);

    void onSuccess(String path);

    default void onCancel(String url) {
    }

    void onError(CodeException error);

    boolean isCancelled();

    default void onStatus(String status) {
    }
}
