/*
 * Stand-in for the Kaltura SDK's OVP media options, not the real SDK: the entry id and the ks.
 */
package com.kaltura.tvplayer;

public class OVPMediaOptions {

    final String entryId;
    final String ks;

    public OVPMediaOptions(String entryId, String ks) {
        this.entryId = entryId;
        this.ks = ks;
    }
}
