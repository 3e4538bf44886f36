/*
 * Stand-in for the Kaltura SDK's maximum video size, not the real SDK.
 */
package com.kaltura.playkit.player;

public class PKMaxVideoSize {

    private final int width;
    private final int height;

    public PKMaxVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
