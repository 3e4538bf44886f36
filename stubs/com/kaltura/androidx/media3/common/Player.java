/*
 * Stand-in for the media3 Player interface bundled with the Kaltura SDK, not the real library:
 * just the listener members that the project calls.
 */
package com.kaltura.androidx.media3.common;

public interface Player {

    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface Listener {
        default void onRenderedFirstFrame() {
        }
    }
}
