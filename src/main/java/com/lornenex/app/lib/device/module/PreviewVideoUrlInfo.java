package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The camera's answer to CMD_LIVE_URL: the address of its live stream.
 */
@Root(name = "Function", strict = false)
public class PreviewVideoUrlInfo {
    @Element(name = "MovieLiveViewLink", required = false)
    private String movieLiveViewLink;

    public String getMovieLiveViewLink() {
        return movieLiveViewLink;
    }

    public void setMovieLiveViewLink(String movieLiveViewLink) {
        this.movieLiveViewLink = movieLiveViewLink;
    }
}
