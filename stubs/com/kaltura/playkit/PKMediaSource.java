/*
 * Stand-in for the Kaltura SDK's media source, not the real SDK: an id, a URL and a format.
 */
package com.kaltura.playkit;

public class PKMediaSource {

    private String id;
    private String url;
    private PKMediaFormat mediaFormat;

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMediaFormat(PKMediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    @Override
    public String toString() {
        return id + " " + mediaFormat + " " + url;
    }
}
