/*
 * Stand-in for the Kaltura SDK's player, not the real SDK: no network, decoding or drawing. Its
 * state follows the calls it gets, it logs each call with its values, and it delivers events to
 * the listeners on the main looper. The host side may post further events, as a device would.
 * Inner chain: field pkPlayer (PlayerController) -> field player (ExoPlayerWrapper, only once
 * media is set or loaded) -> field player (ExoPlayer, a media3 Player with setVideoSurface).
 */
package com.kaltura.tvplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.kaltura.androidx.media3.common.Player;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KalturaPlayer {

    static final String TAG = "KalturaPlayer";

    /** An OVP entry id: a digit, an underscore and eight letters or digits. */
    private static final String ENTRY_ID_FORM = "\\d_[a-zA-Z0-9]{8}";

    public interface LoadListener {
        void onLoaded(OVPMediaOptions options, PKMediaEntry entry, LoadError error);
    }

    public static class LoadError {
        private final String name;
        private final String code;
        private final String message;

        LoadError(String name, String code, String message) {
            this.name = name;
            this.code = code;
            this.message = message;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    static class PlayerController {
        ExoPlayerWrapper player;
    }

    static class ExoPlayerWrapper {
        final ExoPlayer player = new ExoPlayer();
    }

    /** Reports a first frame once it both plays and has a surface, once per surface and media. */
    public static class ExoPlayer implements Player {
        private final List<Listener> listeners = new ArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Surface surface;
        private boolean playing;
        private boolean rendered;

        public void setVideoSurface(Surface surface) {
            Log.d(TAG, "setVideoSurface " + surface);
            this.surface = surface;
            rendered = false;
            render();
        }

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        void setPlaying(boolean playing) {
            this.playing = playing;
            render();
        }

        private void render() {
            if (!playing || surface == null || rendered) return;
            rendered = true;
            handler.post(() -> {
                for (Listener listener : new ArrayList<>(listeners)) listener.onRenderedFirstFrame();
            });
        }
    }

    private final Context context;
    private final PlayerInitOptions initOptions;
    private final PlayerController pkPlayer = new PlayerController();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Class<?>, List<PlayerEvent.Listener<?>>> listeners = new HashMap<>();
    private View playerView;
    private PKMediaEntry entry;
    private boolean playing;
    private boolean playingBeforeAppPause;
    private long duration;

    KalturaPlayer(Context context, PlayerInitOptions initOptions) {
        this.context = context;
        this.initOptions = initOptions;
    }

    /**
     * Only logs width and height; the SDK's player sizes its view from them.
     */
    public void setPlayerView(int width, int height) {
        Log.d(TAG, "setPlayerView " + width + "x" + height);
        playerView = new View(context);
    }

    public View getPlayerView() {
        return playerView;
    }

    public PlayerInitOptions getInitOptions() {
        return initOptions;
    }

    /**
     * Ignores the group, unlike the SDK, where the group lets removeListeners drop that group's
     * listeners together.
     */
    public <E extends PlayerEvent> void addListener(Object group, Class<E> type, PlayerEvent.Listener<E> listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** Delivers an event to its listeners on the main looper, keeping the player's state in step. */
    @SuppressWarnings("unchecked")
    public void post(PlayerEvent event) {
        if (event instanceof PlayerEvent.DurationChanged) duration = ((PlayerEvent.DurationChanged) event).duration;
        if (event instanceof PlayerEvent.Ended) setPlaying(false);
        mainHandler.post(() -> {
            Log.d(TAG, "event " + event.getClass().getSimpleName());
            for (PlayerEvent.Listener<?> listener : new ArrayList<>(listeners.getOrDefault(event.getClass(), new ArrayList<>()))) {
                ((PlayerEvent.Listener<PlayerEvent>) listener).onEvent(event);
            }
        });
    }

    /**
     * Answers on the main looper from the entry id's form alone, with no provider request such as
     * the SDK makes. A match always gives a Vod entry, and ks is only logged.
     */
    public void loadMedia(OVPMediaOptions options, LoadListener listener) {
        Log.d(TAG, "loadMedia entryId=" + options.entryId + " ks=" + options.ks);
        mainHandler.post(() -> {
            if (options.entryId == null || !options.entryId.matches(ENTRY_ID_FORM)) {
                listener.onLoaded(options, null, new LoadError("LoadError", "EntryNotFound",
                        "Entry " + options.entryId + " not found"));
                return;
            }
            PKMediaEntry loaded = new PKMediaEntry();
            loaded.setId(options.entryId);
            loaded.setMediaType(PKMediaEntry.MediaEntryType.Vod);
            prepare(loaded);
            listener.onLoaded(options, loaded, null);
        });
    }

    public void setMedia(PKMediaEntry entry, long startPosition) {
        Log.d(TAG, "setMedia " + entry + " start=" + startPosition);
        prepare(entry);
    }

    private void prepare(PKMediaEntry entry) {
        Log.d(TAG, "prepare " + entry + " " + initOptions);
        this.entry = entry;
        if (pkPlayer.player == null) pkPlayer.player = new ExoPlayerWrapper();
        pkPlayer.player.player.rendered = false;
        setPlaying(false);
        post(new PlayerEvent.StateChanged(PlayerState.BUFFERING));
        post(new PlayerEvent.StateChanged(PlayerState.READY));
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        if (pkPlayer.player != null) pkPlayer.player.player.setPlaying(playing);
    }

    public void play() {
        Log.d(TAG, "play");
        setPlaying(true);
        post(new PlayerEvent.Play());
    }

    public void pause() {
        Log.d(TAG, "pause");
        setPlaying(false);
        post(new PlayerEvent.Pause());
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLive() {
        return entry != null && entry.getMediaType() == PKMediaEntry.MediaEntryType.Live;
    }

    /**
     * Moves nothing: it reports the position as both playhead and buffer, with the last duration,
     * where the SDK seeks the media.
     */
    public void seekTo(long position) {
        Log.d(TAG, "seekTo " + position);
        post(new PlayerEvent.PlayheadUpdated(position, position, duration));
    }

    /** The live edge is the end of what the stream has reported so far. */
    public void seekToLiveDefaultPosition() {
        Log.d(TAG, "seekToLiveDefaultPosition " + duration);
        post(new PlayerEvent.PlayheadUpdated(duration, duration, duration));
    }

    /**
     * Only logs the volume; the SDK's player applies it to playback.
     */
    public void setVolume(float volume) {
        Log.d(TAG, "setVolume " + volume);
    }

    public void onApplicationPaused() {
        Log.d(TAG, "onApplicationPaused");
        playingBeforeAppPause = playing;
        if (playing) pause();
        if (pkPlayer.player != null) pkPlayer.player.player.setVideoSurface(null);
    }

    public void onApplicationResumed() {
        Log.d(TAG, "onApplicationResumed");
        if (playingBeforeAppPause) play();
    }

    public void stop() {
        Log.d(TAG, "stop");
        setPlaying(false);
        pkPlayer.player = null;
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        stop();
        listeners.clear();
        playerView = null;
    }
}
