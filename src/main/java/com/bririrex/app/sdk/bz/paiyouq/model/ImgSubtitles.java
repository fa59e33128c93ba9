package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * An image subtitle the cloud lists page by page (SubtitlesNao): its text and picture.
 */
public class ImgSubtitles {
    public long id;
    public String text;
    public String url;
}
