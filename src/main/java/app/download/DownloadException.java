/*
 * Checked exception built from an integer code, optionally wrapping the causing throwable.
 */
package app.download;

public class DownloadException extends Exception {

    public DownloadException(int errCode, Throwable throwable) {
        super(throwable);
    }

    public DownloadException(int errCode) {
        super();
    }
}
