package listeners;

import errors.CodeException;

/**
 * Follows one file download: onStart with its size, onProgress with the bytes so far, then
 * onSuccess with the saved path, onCancel when isCancelled turned true, or onError.
 */
public interface DownloadListener {
    void onStart(long size);

    void onProgress(long bytes);

    void onSuccess(String path);

    void onCancel(String url);

    void onError(CodeException error);

    boolean isCancelled();
}
