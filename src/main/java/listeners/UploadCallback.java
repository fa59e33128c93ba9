package listeners;

import errors.CodeException;

/**
 * Follows one file upload: onStart with its size, onProgress with the bytes sent, then onSuccess
 * or onError.
 */
public interface UploadCallback {
    void onStart(long size);

    void onProgress(long bytes);

    void onSuccess(String path);

    void onError(CodeException error);
}
