/*
 * Connects a Kaltura OVP player to a Flutter texture. The constructor reads the creation
 * arguments, sizes the texture's SurfaceTexture and creates the player with a hidden 1x1 player
 * view. It registers one method channel and six event channels named after the texture id, then
 * loads either an entry id or an HLS URL. The SDK renders to its own surface, so reflection walks
 * the player's internal fields to point video output at the texture's Surface, retrying on the
 * main looper until this succeeds. Player events feed the event sinks, fatal errors are sorted
 * into coarse categories, the screen-on flag is shared across instances through a static owner
 * set, and main-handler timers handle live resume and stall recovery; dispose must be the last
 * call.
 */
package com.telnolin.kaltura_player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.player.PKMaxVideoSize;
import com.kaltura.tvplayer.KalturaOvpPlayer;
import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.OVPMediaOptions;
import com.kaltura.tvplayer.PlayerInitOptions;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each instance owns one texture entry and one player; the texture id names its channels and
 * serves as its screen-on owner id.
 */
public class KalturaFlutterTexture implements MethodChannel.MethodCallHandler {

    private static final String TAG = "KalturaFlutterTexture";

    /** Process-wide set of textures currently requesting the screen stay on; an empty set clears FLAG_KEEP_SCREEN_ON. */
    private static final Set<Long> SCREEN_ON_OWNERS = new HashSet<>();

    private Context context;
    /**
     * Set to null by dispose, after which getTextureId reports -1.
     */
    private TextureRegistry.SurfaceTextureEntry textureEntry;
    private KalturaPlayer player;
    /**
     * Wraps the texture entry's SurfaceTexture and is the target of every redirect attempt;
     * restoreReattachAndPlay replaces it and dispose releases it.
     */
    private Surface surface;
    
    /**
     * Each sink is set in its channel's onListen and cleared in onCancel. Every emission checks
     * for null, so events sent before Dart subscribes are dropped; the first-frame event is the
     * one exception, because its handler replays it.
     */
    private EventChannel.EventSink stateSink;
    private EventChannel.EventSink positionSink;
    private EventChannel.EventSink durationSink;
    private EventChannel.EventSink firstFrameSink;
    private EventChannel.EventSink endedSink;
    private EventChannel.EventSink errorSink;

    /**
     * When either flag is true, notifyContextPaused leaves the player running and does not mark it
     * for reattach.
     */
    private boolean isCastSessionActive = false;
    private boolean isCastDialogOpen = false;
    /**
     * Set by pause and notifyContextPaused and cleared by play and notifyContextResume; while true
     * it blocks autoplay after a load and blocks the live-stall timer.
     */
    private boolean isApplicationPaused = false;

    /**
     * The single media3 Player that currently holds firstFrameListener; attachFirstFrameListener
     * moves the listener here so it is never registered on two players at once.
     */
    private com.kaltura.androidx.media3.common.Player firstFramePlayer;
    /**
     * One-shot latch for the first-frame event; resetFirstFrame clears it at the start of each
     * load and on reattach.
     */
    private boolean hasRenderedFirstFrame = false;
    private final com.kaltura.androidx.media3.common.Player.Listener firstFrameListener = new com.kaltura.androidx.media3.common.Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            emitFirstFrameRendered();
        }
    };

    /**
     * Taken from the "keepScreenOn" argument and true unless false is passed explicitly; when
     * false, setKeepScreenOn neither adds nor removes this owner.
     */
    private boolean keepScreenOn = true;
    /**
     * Equal to the texture id, so every instance has a distinct key in SCREEN_ON_OWNERS.
     */
    private final long screenOnOwnerId;

    private final MethodChannel methodChannel;
    private final EventChannel stateChannel;
    private final EventChannel positionChannel;
    private final EventChannel durationChannel;
    private final EventChannel firstFrameChannel;
    private final EventChannel endedChannel;
    private final EventChannel errorChannel;

    /**
     * Redirect retries, live-stall checks and the first-frame and error emissions are all posted
     * here, so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by notifyContextPaused; the next play call then goes through restoreReattachAndPlay
     * instead of a plain player.play().
     */
    private boolean needsReattachBeforePlay = false;

    // One-shot initial seek position, consumed by the first loadMedia.
    private int startPosition = 0;

    // Current media, kept so it can be reloaded
    private String currentEntryId = "";
    private String currentHlsUrl = "";
    /**
     * Passed into every OVPMediaOptions, and set on the init options only when non-empty.
     */
    private String currentKs = "";

    // After a pause longer than this, live playback resumes at the live edge.
    private static final long LIVE_RESUME_AT_EDGE_AFTER_MS = 20_000L;

    // A live stream stuck in BUFFERING for this long is pushed back to the live edge,
    // at most LIVE_STALL_MAX_ATTEMPTS times until it reaches READY again.
    private static final long LIVE_STALL_MS = 8_000L;
    /**
     * With an 8 s interval, three attempts mean recovery seeks happen at roughly 8, 16 and 24 s of
     * continuous buffering.
     */
    private static final int LIVE_STALL_MAX_ATTEMPTS = 3;
    /**
     * Counts recovery seeks since the last READY state; the stateChanged listener resets it to 0
     * on READY.
     */
    private int liveStallAttempts = 0;

    // pausedAtMs records the elapsed-realtime of the most recent pause; 0 means "not in a
    // post-pause state".
    private long pausedAtMs = 0L;

    /**
     * Updated on every stateChanged event; onLiveStallCheck acts only when it is still BUFFERING.
     */
    private PlayerState lastPlayerState = PlayerState.IDLE;

    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending stall check.
     */
    private final Runnable liveStallCheck = this::onLiveStallCheck;

    // Surface redirection: the Kaltura SDK renders to its own internal surface,
    // so the video output is forced onto our texture's surface.
    private boolean surfaceRedirected = false;

    /**
     * Starts a chain that retries the redirect every 100 ms on the main looper. The chain ends
     * once a redirect succeeds, or once the surface or player is null, which is how dispose stops
     * it. Each caller starts its own chain, and every chain stops as soon as surfaceRedirected
     * turns true.
     */
    private void scheduleRedirectRetry() {
        mainHandler.postDelayed(() -> {
            if (!surfaceRedirected && surface != null && player != null) {
                redirectVideoOutput();
                if (!surfaceRedirected) {
                    scheduleRedirectRetry();
                }
            }
        }, 100);
    }

    private void redirectVideoOutput() {
        // Works on a snapshot of the field, so a concurrent dispose that clears player does not
        // change the object being walked mid-way.
        KalturaPlayer playerToRedirect = player;
        if (playerToRedirect == null) return;

        try {
            // Walk: KalturaPlayer -> PlayerController -> PlayerEngine -> ExoPlayer -> setVideoSurface
            Field pkPlayerField = findField(playerToRedirect.getClass(), "pkPlayer");
            if (pkPlayerField == null) {
                Log.e(TAG, "pkPlayer field not found");
                return;
            }
            pkPlayerField.setAccessible(true);
            Object playerController = pkPlayerField.get(playerToRedirect);
            if (playerController == null) {
                Log.e(TAG, "pkPlayer is null");
                return;
            }

            // Both the controller and the engine expose a field named "player"; the first lookup
            // gives the engine and the second the inner media player.
            Field engineField = findField(playerController.getClass(), "player");
            if (engineField == null) {
                Log.e(TAG, "engine field not found in PlayerController");
                return;
            }
            engineField.setAccessible(true);
            Object playerEngine = engineField.get(playerController);
            if (playerEngine == null) {
                Log.e(TAG, "PlayerEngine is null");
                return;
            }

            Field exoField = findField(playerEngine.getClass(), "player");
            if (exoField == null) {
                Log.e(TAG, "exo field not found in ExoPlayerWrapper");
                return;
            }
            exoField.setAccessible(true);
            Object exoPlayer = exoField.get(playerEngine);
            if (exoPlayer == null) {
                Log.e(TAG, "ExoPlayer is null");
                return;
            }

            // Collect candidates: exoPlayer itself, engine.exoPlayerView.player, exo.exoPlayerView.player.
            // The first-frame listener is attached to each candidate as it is tried.
            List<Object> candidates = new ArrayList<>();
            candidates.add(exoPlayer);

            Field engineExoViewField = findField(playerEngine.getClass(), "exoPlayerView");
            if (engineExoViewField != null) {
                engineExoViewField.setAccessible(true);
                Object engineExoView = engineExoViewField.get(playerEngine);
                if (engineExoView != null) {
                    Field engineViewPlayerField = findField(engineExoView.getClass(), "player");
                    if (engineViewPlayerField != null) {
                        engineViewPlayerField.setAccessible(true);
                        Object enginePlayer = engineViewPlayerField.get(engineExoView);
                        if (enginePlayer != null) candidates.add(enginePlayer);
                    }
                }
            }

            Field exoViewField = findField(exoPlayer.getClass(), "exoPlayerView");
            if (exoViewField != null) {
                exoViewField.setAccessible(true);
                Object exoViewObj = exoViewField.get(exoPlayer);
                if (exoViewObj != null) {
                    Log.d(TAG, "exoPlayerView (from exo) class=" + exoViewObj.getClass().getName());
                    Field viewPlayerField = findField(exoViewObj.getClass(), "player");
                    if (viewPlayerField != null) {
                        viewPlayerField.setAccessible(true);
                        Object viewPlayer = viewPlayerField.get(exoViewObj);
                        // contains uses equals, so a player already reached through the engine's
                        // view is not tried twice.
                        if (viewPlayer != null && !candidates.contains(viewPlayer)) {
                            candidates.add(viewPlayer);
                        }
                    }
                }
            }

            // Try each candidate: setVideoSurface, setVideoTextureView, then broad set*Surface sweep
            for (Object candidate : candidates) {
                Log.d(TAG, "Trying surface redirect on " + candidate.getClass().getName());
                // The listener is attached before the redirect is tried, so it ends up on the last
                // candidate reached, whether or not the redirect succeeds there.
                attachFirstFrameListener(candidate);

                // Only NoSuchMethodException is caught here. An exception thrown by invoke escapes
                // to the outer catch, which ends the whole attempt without trying the remaining
                // candidates.
                try {
                    Method setVideoSurface = candidate.getClass().getMethod("setVideoSurface", Surface.class);
                    setVideoSurface.invoke(candidate, surface);
                    surfaceRedirected = true;
                    Log.d(TAG, "Video redirected via setVideoSurface on " + candidate.getClass().getSimpleName() + ", textureId=" + textureEntry.id());
                    return;
                } catch (NoSuchMethodException ignored) {
                }

                // Fallback: hand the player a TextureView backed by our SurfaceTexture.
                try {
                    // Wraps the texture's SurfaceTexture in a new TextureView created from the SDK
                    // player view's context, so the candidate renders into our texture anyway.
                    Method setVideoTextureView = candidate.getClass().getMethod("setVideoTextureView", TextureView.class);
                    TextureView tv = new TextureView(player.getPlayerView().getContext());
                    tv.setSurfaceTexture(textureEntry.surfaceTexture());
                    setVideoTextureView.invoke(candidate, tv);
                    surfaceRedirected = true;
                    Log.d(TAG, "Video redirected via setVideoTextureView on " + candidate.getClass().getSimpleName() + ", textureId=" + textureEntry.id());
                    return;
                } catch (NoSuchMethodException ignored) {
                }

                // getMethods covers public and inherited methods; any void method taking exactly
                // one Surface whose lowercase name contains "set" is tried. Its invoke failures
                // are caught here, so the sweep moves on to the next match.
                for (Method m : candidate.getClass().getMethods()) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1
                            && params[0] == Surface.class
                            && m.getReturnType() == void.class
                            && m.getName().toLowerCase().contains("set")) {
                        Log.d(TAG, "  Found set*Surface method: " + m.getName());
                        try {
                            m.invoke(candidate, surface);
                            surfaceRedirected = true;
                            Log.d(TAG, "Video redirected via " + m.getName() + " on " + candidate.getClass().getSimpleName() + ", textureId=" + textureEntry.id());
                            return;
                        } catch (Exception e) {
                            Log.w(TAG, "  invoke failed: " + e.getMessage());
                        }
                    }
                }
            }

            // Reached only when no strategy succeeded on any candidate. surfaceRedirected stays
            // false, so the retry chain keeps going, and every public method signature is logged
            // for diagnosis.
            Log.e(TAG, "All redirection paths exhausted — dumping available void(Surface)/void(TextureView) methods:");
            for (Object candidate : candidates) {
                Log.e(TAG, "  On " + candidate.getClass().getName() + ":");
                for (Method m : candidate.getClass().getMethods()) {
                    Log.e(TAG, "    " + m.getName() + "(" + Arrays.stream(m.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(",")) + ") -> " + m.getReturnType().getSimpleName());
                }
            }
        } catch (Exception e) {
            // Catches reflection access errors and invoke failures from the first two strategies;
            // the flag stays false, so callers retry.
            Log.e(TAG, "redirectVideoOutput failed: " + e.getMessage(), e);
        }
    }

    private void attachFirstFrameListener(Object candidate) {
        // Candidates that are not media3 Players cannot carry the listener and are skipped.
        if (!(candidate instanceof com.kaltura.androidx.media3.common.Player)) return;
        com.kaltura.androidx.media3.common.Player exoCandidate =
                (com.kaltura.androidx.media3.common.Player) candidate;
        if (exoCandidate == firstFramePlayer) return;

        // Removing the listener from the previous player first means rendered-frame callbacks come
        // from at most one player; a failed removal is ignored.
        if (firstFramePlayer != null) {
            try {
                firstFramePlayer.removeListener(firstFrameListener);
            } catch (Exception ignored) {
            }
        }
        firstFramePlayer = exoCandidate;
        firstFramePlayer.addListener(firstFrameListener);
    }

    /**
     * Called at the start of every load and on reattach, so the next rendered frame is reported
     * again.
     */
    private void resetFirstFrame() {
        hasRenderedFirstFrame = false;
    }

    private void emitFirstFrameRendered() {
        // The latch is set synchronously before the post, so repeated render callbacks post at
        // most one event. If no sink is listening, the event is dropped but the latch stays set,
        // and onListen replays it.
        if (hasRenderedFirstFrame) {
            return;
        }
        hasRenderedFirstFrame = true;
        mainHandler.post(() -> {
            if (firstFrameSink != null) {
                firstFrameSink.success(true);
            }
        });
    }

    /**
     * Tracks this texture in the shared owner set and makes the window flag reflect whether any
     * owner remains. Example: textures 3 and 5 both play, giving the set {3,5}; 3 pauses, leaving
     * {5}, so the flag stays on; 5 ends, leaving {}, so the flag is cleared.
     */
    private void setKeepScreenOn(boolean on) {
        if (!keepScreenOn) {
            return;
        }

        final boolean anyOwners;
        synchronized (SCREEN_ON_OWNERS) {
            if (on) {
                SCREEN_ON_OWNERS.add(screenOnOwnerId);
            } else {
                SCREEN_ON_OWNERS.remove(screenOnOwnerId);
            }
            // Computed under the lock, so the UI-thread update uses the owner count from this
            // exact change.
            anyOwners = !SCREEN_ON_OWNERS.isEmpty();
        }

        Activity activity = getActivity(context);
        // Without an Activity the owner set is still updated, but no window flag is changed.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            Window win = activity.getWindow();
            if (anyOwners) {
                win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. An application context ends at a
     * non-wrapper base context, so the result is null.
     */
    private static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Looks through declared fields, private ones included, climbing the superclass chain and
     * stopping before Object; interfaces are not searched, and null means no class in the chain
     * declares the name.
     */
    private static Field findField(Class<?> clazz, String name) {
        while (clazz != null && clazz != Object.class) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Looks through declared methods along the superclass chain, recursing into the interfaces at
     * each level. An interface's superclass is null, so each recursion ends.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        while (clazz != null && clazz != Object.class) {
            try {
                return clazz.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                for (Class<?> iface : clazz.getInterfaces()) {
                    Method m = findMethod(iface, name, params);
                    if (m != null) return m;
                }
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    public KalturaFlutterTexture(
            Context context,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            Map<String, Object> args,
            BinaryMessenger binaryMessenger) {
        // The texture id has to be read before anything else, because the owner id and every
        // channel name derive from it.
        this.textureEntry = textureEntry;
        this.screenOnOwnerId = textureEntry.id();
        // Channel names embed the id; for texture 7 these are
        // "istat_kaltura_player/player_method_call_7" and "istat_kaltura_player/events_7_state".
        this.methodChannel = new MethodChannel(binaryMessenger, "istat_kaltura_player/player_method_call_" + screenOnOwnerId);
        this.methodChannel.setMethodCallHandler(this);
        
        this.stateChannel = new EventChannel(binaryMessenger, "istat_kaltura_player/events_" + screenOnOwnerId + "_state");
        this.positionChannel = new EventChannel(binaryMessenger, "istat_kaltura_player/events_" + screenOnOwnerId + "_position");
        this.durationChannel = new EventChannel(binaryMessenger, "istat_kaltura_player/events_" + screenOnOwnerId + "_duration");
        this.firstFrameChannel = new EventChannel(binaryMessenger, "istat_kaltura_player/events_" + screenOnOwnerId + "_first_frame");
        this.endedChannel = new EventChannel(binaryMessenger, "istat_kaltura_player/events_" + screenOnOwnerId + "_ended");
        this.errorChannel = new EventChannel(binaryMessenger, "istat_kaltura_player/events_" + screenOnOwnerId + "_error");

        stateChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) { stateSink = events; }
            @Override
            public void onCancel(Object arguments) { stateSink = null; }
        });
        positionChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) { positionSink = events; }
            @Override
            public void onCancel(Object arguments) { positionSink = null; }
        });
        durationChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) { durationSink = events; }
            @Override
            public void onCancel(Object arguments) { durationSink = null; }
        });
        firstFrameChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                firstFrameSink = events;
                // Replays a first frame that was rendered before Dart started listening.
                if (hasRenderedFirstFrame) {
                    events.success(true);
                }
            }

            @Override
            public void onCancel(Object arguments) { firstFrameSink = null; }
        });
        endedChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) { endedSink = events; }
            @Override
            public void onCancel(Object arguments) { endedSink = null; }
        });
        errorChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) { errorSink = events; }
            @Override
            public void onCancel(Object arguments) { errorSink = null; }
        });

        this.context = context;

        // Parse args
        int partnerId = ((Number) args.get("partnerId")).intValue();
        String ovpServerUrl = String.valueOf(args.get("ovpServerUrl"));
        Object ksObj = args.get("ks");
        // A missing or non-string ks becomes "", which keeps setKs from being called.
        currentKs = ksObj instanceof String ? (String) ksObj : "";
        // autoPlay is true only for an explicit true, while keepScreenOn is true unless it is an
        // explicit false.
        boolean autoPlay = Boolean.TRUE.equals(args.get("autoPlay"));
        keepScreenOn = !Boolean.FALSE.equals(args.get("keepScreenOn"));
        // A missing or non-numeric start position means no initial seek.
        startPosition = args.get("startPosition") instanceof Number
                ? ((Number) args.get("startPosition")).intValue()
                : 0;

        Object entryIdObj = args.get("entryId");
        currentEntryId = entryIdObj instanceof String ? (String) entryIdObj : "";
        Object hlsUrlObj = args.get("hlsUrl");
        currentHlsUrl = hlsUrlObj instanceof String ? (String) hlsUrlObj : "";

        // A missing size falls back to 1920x1080.
        int width = args.get("width") instanceof Number ? ((Number) args.get("width")).intValue() : 1920;
        int height = args.get("height") instanceof Number ? ((Number) args.get("height")).intValue() : 1080;

        // Set texture buffer size
        SurfaceTexture surfaceTexture = this.textureEntry.surfaceTexture();
        // The default buffer size sets the resolution of the frames the texture receives.
        surfaceTexture.setDefaultBufferSize(width, height);
        // The Surface must exist before the player is created, because the first stateChanged
        // event already tries to redirect onto it.
        this.surface = new Surface(surfaceTexture);

        // Initialize Kaltura Player
        KalturaOvpPlayer.initialize(this.context, partnerId, ovpServerUrl);
        PlayerInitOptions options = new PlayerInitOptions(partnerId);
        if (!currentKs.isEmpty()) options.setKs(currentKs);
        options.setAutoPlay(autoPlay);
        options.useTextureView(true);
        options.forceWidevineL3Playback(true);

        this.player = KalturaOvpPlayer.create(this.context, options);

        // Force SDK to create its PlayerView, kept hidden; video is shown through our texture.
        player.setPlayerView(1, 1);
        View playerView = player.getPlayerView();
        if (playerView != null) {
            playerView.setVisibility(View.INVISIBLE);
        }
        
        // Listeners are added before any load, so the first stateChanged event can trigger the
        // redirect.
        addPlayerListeners();

        // At construction a non-empty entry id wins over hlsUrl; loadVideo checks them in the
        // opposite order.
        if (!TextUtils.isEmpty(currentEntryId)) {
            loadMedia(currentEntryId, autoPlay, null);
        } else if (!TextUtils.isEmpty(currentHlsUrl)) {
            loadMediaFromUrl(currentHlsUrl, autoPlay, null);
        }
    }

    /**
     * Every listener is registered with this instance as its group.
     */
    private void addPlayerListeners() {
        player.addListener(this, PlayerEvent.stateChanged, event -> {
            // Each state change retries the redirect until one succeeds, starting a timed retry
            // chain if this attempt fails.
            if (!surfaceRedirected) {
                redirectVideoOutput();
                if (!surfaceRedirected) {
                    scheduleRedirectRetry();
                }
            }
            lastPlayerState = event.newState;
            // BUFFERING arms or restarts the stall timer; READY cancels it and resets the attempt
            // count.
            if (event.newState == PlayerState.BUFFERING) {
                scheduleLiveStallCheck();
            } else if (event.newState == PlayerState.READY) {
                mainHandler.removeCallbacks(liveStallCheck);
                liveStallAttempts = 0;
            }
            if (stateSink != null) {
                // The state sink carries state names such as "READY" as well as the "play" and
                // "pause" strings sent below.
                stateSink.success(event.newState.name());
            }
        });
        player.addListener(this, PlayerEvent.play, event -> {
            // Play adds this texture as a screen-on owner; pause, ended, a fatal error and dispose
            // remove it.
            setKeepScreenOn(true);
            if (stateSink != null) {
                stateSink.success("play");
            }
        });
        player.addListener(this, PlayerEvent.pause, event -> {
            setKeepScreenOn(false);
            if (stateSink != null) {
                stateSink.success("pause");
            }
        });
        player.addListener(this, PlayerEvent.playheadUpdated, event -> {
            if (positionSink != null) {
                // The map carries the duration, position and buffered position of every playhead
                // update.
                Map<String, Object> data = new HashMap<>();
                data.put("duration", event.duration);
                data.put("position", event.position);
                data.put("bufferPosition", event.bufferPosition);
                positionSink.success(data);
            }
        });
        player.addListener(this, PlayerEvent.durationChanged, event -> {
            if (durationSink != null) {
                durationSink.success(event.duration);
            }
        });
        player.addListener(this, PlayerEvent.ended, event -> {
            setKeepScreenOn(false);
            if (endedSink != null) {
                endedSink.success(true);
            }
        });
        player.addListener(this, PlayerEvent.error, event -> {
            String errorType = null;
            String message = null;
            // fatal defaults to true, so an event without an error object is still reported.
            boolean fatal = true;
            Throwable nativeException = null;
            try {
                if (event.error != null) {
                    errorType = String.valueOf(event.error.errorType);
                    message = event.error.message;
                    fatal = event.error.isFatal();
                }
            } catch (Throwable ignored) {
            }
            // Kept in its own try, so a failure reading the exception does not discard the type
            // and message read above.
            try {
                if (event.error != null) {
                    nativeException = event.error.exception;
                }
            } catch (Throwable ignored) {
            }
            Log.d(TAG, "PlayerEvent.error fatal=" + fatal + " code=" + errorType + " message=" + message);
            // Non-fatal errors are only logged.
            if (!fatal) {
                return;
            }

            setKeepScreenOn(false);
            // errorType serves as both name and code. fatal is passed as false, so
            // mapErrorCategory skips its geo, auth, access and content checks for player errors.
            emitError(errorType, errorType, message, nativeException, false);
        });
    }

    /**
     * The category is computed on the calling thread and the payload is posted to the main thread.
     * code falls back to name when it is null, and the message may be null.
     */
    private void emitError(String name, String code, String message, Throwable nativeException, boolean fatal) {
        final String category = mapErrorCategory(name, code, message, nativeException, fatal);
        mainHandler.post(() -> {
            if (errorSink != null) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("category", category);
                payload.put("code", code != null ? code : name);
                payload.put("message", message);
                errorSink.success(payload);
            }
        });
    }

    /**
     * Walks the cause chain from the given throwable, checking at most 8 throwables (depth 0 to
     * 7). It matches lowercase class-name or message substrings, and a null input returns false.
     */
    private static boolean isNetworkException(Throwable e) {
        int depth = 0;
        while (e != null && depth++ < 8) {
            String cls = e.getClass().getName().toLowerCase();
            if (cls.contains("unknownhost") || cls.contains("connectexception")
                    || cls.contains("sockettimeout") || cls.contains("socketexception")
                    || cls.contains("noroutetohost") || cls.contains("portunreachable")
                    || cls.contains("ssl") || cls.contains("httpdatasource")
                    || cls.contains("interruptedio") || cls.contains("eofexception")) {
                return true;
            }
            String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (msg.contains("unable to connect") || msg.contains("failed to connect")
                    || msg.contains("no address associated") || msg.contains("unable to resolve host")
                    || msg.contains("network is unreachable") || msg.contains("connection reset")
                    || msg.contains("connection abort") || msg.contains("connection closed")
                    || msg.contains("software caused connection abort")
                    || msg.contains("no route to host")) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * Checks categories in priority order: network by exception chain, network by text, DRM, then
     * geo, auth, access and content only when fatal is true, then source, and otherwise unknown.
     * Example: a fatal load error reading "Entry not found" becomes contentUnavailable; the same
     * text from a player error (fatal false) becomes unknown.
     */
    private static String mapErrorCategory(String name, String code, String message, Throwable nativeException, boolean fatal) {
        if (isNetworkException(nativeException)) {
            return "networkError";
        }
        StringBuilder sb = new StringBuilder();
        if (name != null) sb.append(name).append(' ');
        if (code != null) sb.append(code).append(' ');
        if (message != null) sb.append(message);
        // Name, code and message are joined by spaces and lowercased, so a keyword may match in
        // any of them, including inside a longer word.
        String tokens = sb.toString().toLowerCase();

        if (tokens.contains("network") || tokens.contains("connection")
                || tokens.contains("connect") || tokens.contains("timeout")
                || tokens.contains("timed out") || tokens.contains("unable to fetch")
                || tokens.contains("unreachable") || tokens.contains("unable to resolve")
                || tokens.contains("unknownhost") || tokens.contains("resolve host")
                || tokens.contains("no address") || tokens.contains("ssl")) {
            return "networkError";
        }
        if (tokens.contains("widevine") || tokens.contains("fairplay")
                || tokens.contains("playready") || tokens.contains("drm")
                || tokens.contains("license") || tokens.contains("licence")) {
            return "drmError";
        }
        if (fatal) {
            // Access and availability categories are only derived when the flag is set.
            if (tokens.contains("geo") || tokens.contains("country") || tokens.contains("region")) {
                return "geoBlocked";
            }
            if (tokens.contains("session") || tokens.contains("anonymous")
                    || tokens.contains("unauthorized") || tokens.contains("unauthorised")
                    || tokens.contains("forbidden") || tokens.contains("permission")
                    || tokens.contains("401")) {
                return "authRequired";
            }
            if (tokens.contains("concurren") || tokens.contains("restrict")
                    || tokens.contains("access control") || tokens.contains("referrer")
                    || tokens.contains("max device") || tokens.contains("403")) {
                return "accessRestricted";
            }
            if (tokens.contains("not found") || tokens.contains("notfound")
                    || tokens.contains("404") || tokens.contains("deleted")
                    || tokens.contains("moderat") || tokens.contains("schedul")
                    || tokens.contains("not ready") || tokens.contains("no longer")
                    || tokens.contains("empty")) {
                return "contentUnavailable";
            }
        }
        if (tokens.contains("source") || tokens.contains("format")
                || tokens.contains("codec") || tokens.contains("playable")
                || tokens.contains("renderer") || tokens.contains("decoder")
                || tokens.contains("manifest") || tokens.contains("track")) {
            return "sourceUnplayable";
        }
        return "unknown";
    }

    private void loadMedia(String entryId, boolean autoPlay, MethodChannel.Result result) {
        // Both steps come before the load: the first-frame latch is re-armed, and a retry chain
        // starts if no redirect has succeeded yet.
        resetFirstFrame();
        if (!surfaceRedirected) {
            scheduleRedirectRetry();
        }
        OVPMediaOptions mediaOptions = new OVPMediaOptions(entryId, currentKs);
        // Snapshot startPosition — it's a one-shot initial seek, not a replay seek
        final int initialStartPosition = startPosition;
        startPosition = 0;

        // If disposed before the load completes, release the captured player
        final KalturaPlayer targetPlayer = player;
        // The callback may run after dispose. In that case the player field is null, so the
        // captured player is stopped and destroyed here instead.
        targetPlayer.loadMedia(mediaOptions, (loadedOptions, entry, loadError) -> {
            if (this.player == null) {
                try { targetPlayer.stop(); } catch (Exception ignored) {}
                try { targetPlayer.destroy(); } catch (Exception ignored) {}
                return;
            }
            if (loadError == null) {
                // The load can create new internal players, so redirection is attempted again once
                // loading has finished.
                if (!surfaceRedirected) {
                    redirectVideoOutput();
                }
                if (initialStartPosition > 0) {
                    this.player.seekTo(initialStartPosition);
                }
                // Autoplay is suppressed while the app is paused, even if it was requested.
                if (autoPlay && !isApplicationPaused) {
                    this.player.play();
                }
                if (result != null) {
                    result.success(true);
                }
            } else {
                Log.d(TAG, "loadMedia error: " + loadError.getMessage());
                String errorName = loadError.getName();
                String errorCode = loadError.getCode();
                String errorMessage = loadError.getMessage();
                // Load errors pass fatal=true, so every category can apply. The Dart result
                // receives the code, the message and the error name as details.
                emitError(errorName, errorCode, errorMessage, null, true);
                if (result != null) {
                    result.error(errorCode, errorMessage, errorName);
                }
            }
        });
    }

    /**
     * Loads a live stream directly from an HLS URL as a PKMediaSource.
     */
    private void loadMediaFromUrl(String hlsUrl, boolean autoPlay, MethodChannel.Result result) {
        resetFirstFrame();

        PKMediaEntry mediaEntry = new PKMediaEntry();
        mediaEntry.setId("liveEntry");
        mediaEntry.setMediaType(PKMediaEntry.MediaEntryType.Live);

        PKMediaSource source = new PKMediaSource();
        source.setUrl(hlsUrl);
        source.setId("liveSource");
        source.setMediaFormat(PKMediaFormat.hls);

        mediaEntry.setSources(Collections.singletonList(source));
        player.setMedia(mediaEntry, 0L);

        if (autoPlay && !isApplicationPaused) {
            player.play();
        }
        if (result != null) {
            result.success(true);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "loadVideo": {
                    String entryId = call.argument("entryId");
                    String hlsUrl = call.argument("hlsUrl");
                    Boolean autoPlay = call.argument("autoPlay");
                    boolean shouldPlay = Boolean.TRUE.equals(autoPlay);
                    // A non-empty hlsUrl takes precedence. The other identifier is cleared so that
                    // setMaxVideoSize reloads the right source.
                    if (!TextUtils.isEmpty(hlsUrl)) {
                        currentHlsUrl = hlsUrl;
                        currentEntryId = "";
                        loadMediaFromUrl(hlsUrl, shouldPlay, result);
                    } else if (!TextUtils.isEmpty(entryId)) {
                        currentEntryId = entryId;
                        currentHlsUrl = "";
                        loadMedia(entryId, shouldPlay, result);
                    } else {
                        result.success(false);
                    }
                    break;
                }
                case "setMaxVideoSize": {
                    Integer width = call.argument("width");
                    Integer height = call.argument("height");
                    // If either dimension is missing, both become Integer.MAX_VALUE, which lifts
                    // the limit.
                    if (width == null || height == null) {
                        width = Integer.MAX_VALUE;
                        height = Integer.MAX_VALUE;
                    }
                    PKMaxVideoSize pkMaxVideoSize = new PKMaxVideoSize(width, height);
                    // The new limit is written into the init options, then the current media is
                    // reloaded so it takes effect. The reload autoplays only if the player was
                    // playing, and the result succeeds without waiting for the reload.
                    player.getInitOptions().setMaxVideoSize(pkMaxVideoSize);
                    boolean wasPlaying = player.isPlaying();
                    if (!TextUtils.isEmpty(currentEntryId)) {
                        loadMedia(currentEntryId, wasPlaying, null);
                    } else if (!TextUtils.isEmpty(currentHlsUrl)) {
                        loadMediaFromUrl(currentHlsUrl, wasPlaying, null);
                    }
                    result.success(true);
                    break;
                }
                case "setKeepScreenOn": {
                    Boolean on = call.argument("on");
                    setKeepScreenOn(Boolean.TRUE.equals(on));
                    result.success(true);
                    break;
                }
                case "play": {
                    isApplicationPaused = false;
                    // After notifyContextPaused, play must rebuild the surface and redirect before
                    // playback; this happens only once per context pause.
                    if (needsReattachBeforePlay) {
                        needsReattachBeforePlay = false;
                        restoreReattachAndPlay();
                    } else {
                        // Jump to the live edge if a live stream was paused long enough.
                        if (pausedAtMs > 0
                                && isLiveSafe()
                                && SystemClock.elapsedRealtime() - pausedAtMs > LIVE_RESUME_AT_EDGE_AFTER_MS) {
                            player.seekToLiveDefaultPosition();
                        }
                        player.play();
                    }
                    // Cleared on both paths, so a later play does not reuse an old pause time.
                    pausedAtMs = 0L;
                    result.success(true);
                    break;
                }
                case "pause": {
                    isApplicationPaused = true;
                    pausedAtMs = SystemClock.elapsedRealtime();
                    // A deliberate pause is not a stall, so any pending stall check is cancelled.
                    mainHandler.removeCallbacks(liveStallCheck);
                    player.pause();
                    result.success(true);
                    break;
                }
                case "seekTo": {
                    Integer position = call.argument("position");
                    // A missing position skips the seek but still reports success.
                    if (position != null) player.seekTo(position);
                    result.success(true);
                    break;
                }
                case "mute": {
                    Boolean muted = call.argument("muted");
                    player.setVolume(Boolean.TRUE.equals(muted) ? 0f : 1f);
                    result.success(true);
                    break;
                }
                case "notifyContextPaused": {
                    // Skipped while casting; otherwise the SDK is told the app paused and the next
                    // play is routed through reattach.
                    if (!isCastDialogOpen && !isCastSessionActive) {
                        player.onApplicationPaused();
                        isApplicationPaused = true;
                        needsReattachBeforePlay = true;
                    }
                    result.success(true);
                    break;
                }
                case "notifyContextResume": {
                    // Only clears the paused flag; playback and reattach wait for the next play
                    // call.
                    isApplicationPaused = false;
                    result.success(true);
                    break;
                }
                case "notifySizeChanged": {
                    // Nothing to do on Android
                    result.success(true);
                    break;
                }
                case "notifyOrientationChanged": {
                    // Nothing to do on Android
                    result.success(true);
                    break;
                }
                case "showCastPicker":
                    // Not supported for the Android platform
                    result.success(false);
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
        }
    }

    public long getTextureId() {
        return this.textureEntry != null ? this.textureEntry.id() : -1;
    }

    /**
     * Resumes the player after the app was paused, recreates the output surface,
     * redirects video onto it and starts playback.
     */
    private void restoreReattachAndPlay() {
        if (player == null) return;
        resetFirstFrame();

        player.onApplicationResumed();

        // Recreate the Surface from the SurfaceTexture
        if (textureEntry != null) {
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(textureEntry.surfaceTexture());
        }

        // Re-redirect so the SDK pushes video output to the new surface
        surfaceRedirected = false;
        redirectVideoOutput();
        if (!surfaceRedirected) {
            scheduleRedirectRetry();
        }

        player.play();
    }

    // --- Live stall recovery helpers --------------------------------------

    private boolean isLiveSafe() {
        try {
            return player != null && player.isLive();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Cancelling first means repeated BUFFERING events restart a single 8 s window instead of
     * stacking checks.
     */
    private void scheduleLiveStallCheck() {
        mainHandler.removeCallbacks(liveStallCheck);
        if (isApplicationPaused || !isLiveSafe()) return;
        mainHandler.postDelayed(liveStallCheck, LIVE_STALL_MS);
    }

    /**
     * Acts only while still buffering, not paused, live and under the attempt cap. After the third
     * attempt it still re-posts once, and that last check returns without re-arming, which ends
     * the chain until READY resets the count.
     */
    private void onLiveStallCheck() {
        if (player == null) return;
        if (isApplicationPaused) return;
        if (lastPlayerState != PlayerState.BUFFERING) return;
        if (!isLiveSafe()) return;
        if (liveStallAttempts >= LIVE_STALL_MAX_ATTEMPTS) return;

        liveStallAttempts++;
        Log.w(TAG, "Live stalled " + LIVE_STALL_MS + " ms in BUFFERING, seekToLiveDefaultPosition (attempt " + liveStallAttempts + ")");
        player.seekToLiveDefaultPosition();
        player.play();
        mainHandler.postDelayed(liveStallCheck, LIVE_STALL_MS);
    }

    /**
     * Handlers are unregistered first, so no calls or subscriptions arrive during teardown.
     * Setting player to null also makes pending load callbacks destroy their captured player and
     * stops every redirect retry chain. Surface and texture are released last.
     */
    public void dispose() {
        mainHandler.removeCallbacks(liveStallCheck);
        methodChannel.setMethodCallHandler(null);
        stateChannel.setStreamHandler(null);
        positionChannel.setStreamHandler(null);
        durationChannel.setStreamHandler(null);
        firstFrameChannel.setStreamHandler(null);
        endedChannel.setStreamHandler(null);
        errorChannel.setStreamHandler(null);

        if (firstFramePlayer != null) {
            try {
                firstFramePlayer.removeListener(firstFrameListener);
            } catch (Exception ignored) {
            }
            firstFramePlayer = null;
        }

        // Removes this owner and clears the window flag if no other owner remains; this is skipped
        // when the instance was created with keepScreenOn false.
        setKeepScreenOn(false);

        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.destroy();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (textureEntry != null) {
            textureEntry.release();
            textureEntry = null;
        }
    }
}
