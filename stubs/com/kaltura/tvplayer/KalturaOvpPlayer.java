/*
 * Stand-in for the Kaltura SDK's OVP player factory, not the real SDK: no provider, no network.
 */
package com.kaltura.tvplayer;

import android.content.Context;
import android.util.Log;

public class KalturaOvpPlayer extends KalturaPlayer {

    private KalturaOvpPlayer(Context context, PlayerInitOptions options) {
        super(context, options);
    }

    public static void initialize(Context context, int partnerId, String serverUrl) {
        Log.d(TAG, "initialize partnerId=" + partnerId + " serverUrl=" + serverUrl);
    }

    public static KalturaPlayer create(Context context, PlayerInitOptions options) {
        Log.d(TAG, "create " + options);
        return new KalturaOvpPlayer(context, options);
    }
}
