/*
 * Stand-in for the Kaltura SDK's player init options, not the real SDK: keeps what it is given,
 * and prints it for the player's log.
 */
package com.kaltura.tvplayer;

import com.kaltura.playkit.player.PKMaxVideoSize;

public class PlayerInitOptions {

    private final int partnerId;
    private String ks;
    private boolean autoPlay;
    private boolean useTextureView;
    private boolean widevineL3;
    private PKMaxVideoSize maxVideoSize;

    public PlayerInitOptions(int partnerId) {
        this.partnerId = partnerId;
    }

    public void setKs(String ks) {
        this.ks = ks;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void useTextureView(boolean useTextureView) {
        this.useTextureView = useTextureView;
    }

    public void forceWidevineL3Playback(boolean widevineL3) {
        this.widevineL3 = widevineL3;
    }

    public void setMaxVideoSize(PKMaxVideoSize maxVideoSize) {
        this.maxVideoSize = maxVideoSize;
    }

    @Override
    public String toString() {
        return "partnerId=" + partnerId + " ks=" + ks + " autoPlay=" + autoPlay + " textureView=" + useTextureView
                + " widevineL3=" + widevineL3 + " maxVideoSize=" + maxVideoSize;
    }
}
