// Stand-in for the splash advertisement service's client (app.ad; an ad service, which can't be
// had here): the service offers no ad; files named by an ad are fetched over plain HTTP.
package app.ad;

import java.io.File;
import java.io.IOException;

import app.download.http.HttpDownloader;
import app.serverapi.ApiResult;
import listeners.DownloadListener;

public class Downloader {

    /**
     * The ad query: its answer carries an error_code, which means no ad is offered.
     */
    public ApiResult<String> request() {
        return new ApiResult<>("{\"error_code\":1}", 0);
    }

    public void download(String url, String path, DownloadListener listener) {
        try {
            new HttpDownloader().download(url, new File(path), listener, false);
        } catch (IOException e) {
            // The ad image is fetched again with the next ad.
        }
    }
}
