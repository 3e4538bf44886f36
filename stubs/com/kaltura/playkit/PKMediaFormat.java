/*
 * Stand-in for the Kaltura SDK's media formats, not the real SDK.
 */
package com.kaltura.playkit;

public enum PKMediaFormat {
    hls
}
