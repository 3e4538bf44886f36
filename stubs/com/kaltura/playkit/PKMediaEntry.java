/*
 * Stand-in for the Kaltura SDK's media entry, not the real SDK: an id, a media type and sources.
 */
package com.kaltura.playkit;

import java.util.List;

public class PKMediaEntry {

    public enum MediaEntryType {
        Vod, Live
    }

    private String id;
    private MediaEntryType mediaType;
    private List<PKMediaSource> sources;

    public void setId(String id) {
        this.id = id;
    }

    public void setMediaType(MediaEntryType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaEntryType getMediaType() {
        return mediaType;
    }

    public void setSources(List<PKMediaSource> sources) {
        this.sources = sources;
    }

    @Override
    public String toString() {
        return id + " " + mediaType + " " + sources;
    }
}
