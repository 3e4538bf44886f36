/*
 * Drives KalturaPlayerPlugin end to end through KalturaPlayerExample's script steps, as the Dart
 * side would. Each test checks two outputs: the lines the host printed (answers, stream events and
 * screen reads) and the Log messages KalturaPlayer writes, counted by substring. Every test gets a
 * new host and creates textures numbered from 1 in creation order. Wait steps run the main looper
 * so that queued events and timers take effect, and each test detaches after its asserts.
 * assertOut checks order while allowing other lines in between, and exact counts filter host.out
 * directly.
 */
package com.telnolin.kaltura_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** Plays the Dart side through the example host, over the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class KalturaPlayerPluginTest {

    /**
     * The entry id has the form KalturaPlayer accepts, and the trailing space lets a test append
     * more pairs.
     */
    private static final String ENTRY = "create partnerId=1 ovpServerUrl=https://ovp.example.invalid entryId=1_abcd1234 ";
    /**
     * hlsUrl without entryId; the tests that use it rely on the player treating the media as live.
     */
    private static final String LIVE = "create partnerId=1 ovpServerUrl=https://ovp.example.invalid hlsUrl=https://live.example.invalid/a.m3u8 ";

    private final KalturaPlayerExample host = new KalturaPlayerExample();

    @After
    public void detach() throws Exception {
        // Runs after each test's asserts, so the destroy logs it causes are never counted, except
        // in a test that detaches itself.
        host.steps("detach");
    }

    /** Asserts that the lines were printed in this order, others between them allowed. */
    private void assertOut(String... expected) {
        List<String> out = host.out;
        int at = 0;
        for (String line : expected) {
            while (at < out.size() && !out.get(at).equals(line)) at++;
            // at++ both checks the match and moves past it, so a line expected twice must be
            // printed twice: "1 state READY" listed twice needs two such lines, in order.
            assertTrue("missing " + line + " in " + out, at++ < out.size());
        }
    }

    private static long logs(String text) {
        // Matches substrings over every captured message, so "destroy" also counts longer messages
        // that contain it.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void createLoadsTheEntrySeeksOnceAndAutoplays() throws Exception {
        host.steps(ENTRY + "autoPlay=true startPosition=30", "listen 1 state", "listen 1 position", "wait 200", "screen",
                "call 1 setMaxVideoSize width=640 height=360", "wait 200");
        // BUFFERING and READY come from the load, and the position reports duration 0 because no
        // duration was posted. The second READY and play follow the reload that setMaxVideoSize
        // causes.
        assertOut("create -> 1", "1 state BUFFERING", "1 state READY", "1 position {duration=0, bufferPosition=30, position=30}",
                "1 state play", "screen true", "1 state READY", "1 state play");
        // The start position is applied once, even though setMaxVideoSize loads the media again.
        assertEquals(1, logs("seekTo 30"));
    }

    @Test
    public void loadVideoPrefersHlsUrlAndAnswersFalseOrAnError() throws Exception {
        host.steps(ENTRY + "hlsUrl=https://live.example.invalid/a.m3u8", "listen 1 error",
                "call 1 loadVideo entryId=1_efgh5678 hlsUrl=https://live.example.invalid/b.m3u8", "call 1 loadVideo",
                "call 1 loadVideo entryId=bad", "wait 100");
        // create with both entryId and hlsUrl loaded the entry, while loadVideo with both set the
        // live hlsUrl instead.
        assertEquals(1, logs("loadMedia entryId=1_abcd1234"));
        assertEquals(1, logs("setMedia liveEntry Live [liveSource hls https://live.example.invalid/b.m3u8]"));
        // loadVideo with no arguments answers false. entryId=bad fails KalturaPlayer's id form,
        // which gives an error answer with details LoadError and an error event categorised
        // contentUnavailable.
        assertOut("1 loadVideo -> true", "1 loadVideo -> false", "1 loadVideo -> error EntryNotFound Entry bad not found LoadError",
                "1 error {code=EntryNotFound, category=contentUnavailable, message=Entry bad not found}");
    }

    @Test
    public void setMaxVideoSizeReloadsAndAutoplaysOnlyWhenPlaying() throws Exception {
        host.steps(ENTRY + "autoPlay=true", "listen 1 state", "wait 100", "call 1 setMaxVideoSize width=640 height=360", "wait 100");
        assertEquals(1, logs("maxVideoSize=640x360"));
        assertOut("1 state play", "1 state READY", "1 state play");
        host.steps("call 1 pause", "call 1 setMaxVideoSize width=640", "wait 100");
        // Without a height, both sides fall back to Integer.MAX_VALUE. Because the player was
        // paused, no new play follows, which leaves two play lines.
        assertEquals(1, logs("maxVideoSize=2147483647x2147483647"));
        assertEquals(2, host.out.stream().filter("1 state play"::equals).count());
    }

    @Test
    public void screenStaysOnWhileAnyOwnerPlaysUnlessOptedOut() throws Exception {
        host.steps(ENTRY + "autoPlay=true", ENTRY + "autoPlay=true", LIVE + "autoPlay=true keepScreenOn=false", "wait 100", "screen",
                "call 1 pause", "wait 100", "screen", "call 2 pause", "wait 100", "screen", "call 3 setKeepScreenOn on=true", "screen",
                "call 1 setKeepScreenOn on=true", "screen", "call 1 setKeepScreenOn on=false", "screen");
        // The screen is read six times, in order: with all three playing; after 1 pauses; after 2
        // pauses, leaving only 3, which opted out; after 3's setKeepScreenOn on=true; after 1's
        // on=true; and after 1's on=false.
        assertEquals(List.of("screen true", "screen true", "screen false", "screen false", "screen true", "screen false"),
                host.out.stream().filter(l -> l.startsWith("screen")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void pausePlaySeekAndMuteDriveThePlayer() throws Exception {
        host.steps(ENTRY, "listen 1 state", "listen 1 position", "wait 100", "call 1 play", "call 1 pause", "call 1 seekTo position=5000",
                "call 1 mute muted=true", "call 1 mute muted=false", "wait 100");
        assertOut("1 play -> true", "1 pause -> true", "1 seekTo -> true", "1 mute -> true", "1 state play", "1 state pause",
                "1 position {duration=0, bufferPosition=5000, position=5000}");
        // mute maps to volume: muted=true logs 0.0 and muted=false logs 1.0.
        assertEquals(1, logs("setVolume 0.0"));
        assertEquals(1, logs("setVolume 1.0"));
    }

    @Test
    public void livePlayResumesAtTheEdgeOnlyAfterAPauseOver20Seconds() throws Exception {
        host.steps(LIVE + "autoPlay=true", "post 1 durationChanged duration=90000", "wait 100",
                "call 1 pause", "wait 19000", "call 1 play", "call 1 pause", "wait 21000", "call 1 play");
        // Only the second play, after 21 s paused, seeks to the edge at the posted duration of
        // 90000. That seek is logged during the play call itself, since no wait follows it.
        assertEquals(1, logs("seekToLiveDefaultPosition 90000"));
    }

    @Test
    public void contextPauseDropsThePictureAndTheFirstPlayReattachesIt() throws Exception {
        host.steps(ENTRY + "autoPlay=true", "listen 1 first_frame", "wait 100", "call 1 notifyContextPaused",
                "call 1 notifyContextResume", "wait 100", "call 1 play", "wait 100", "call 1 pause", "call 1 play", "wait 100");
        assertOut("1 notifyContextPaused -> true", "1 notifyContextResume -> true");
        assertEquals(1, logs("onApplicationPaused"));
        assertEquals(1, logs("onApplicationResumed"));
        // The surface is set at the first load and again at the first play after the context
        // resumes. The later pause and play do not set it again, and each setting brings one first
        // frame.
        assertEquals(2, logs("Video redirected via setVideoSurface"));
        assertEquals(2, host.out.stream().filter("1 first_frame true"::equals).count());
    }

    @Test
    public void otherMethodsAnswerAsOnAndroid() throws Exception {
        // nextTrack is a method that texture 1's channel does not handle.
        host.steps(ENTRY, "call 1 notifySizeChanged", "call 1 notifyOrientationChanged", "call 1 showCastPicker", "call 1 nextTrack");
        assertOut("1 notifySizeChanged -> true", "1 notifyOrientationChanged -> true", "1 showCastPicker -> false",
                "1 nextTrack -> not implemented");
    }

    @Test
    public void eventStreamsCarryThePlayersEvents() throws Exception {
        host.steps(ENTRY + "autoPlay=true", "listen 1 state", "listen 1 position", "listen 1 duration", "listen 1 ended",
                "listen 1 error", "wait 100", "listen 1 first_frame", "post 1 durationChanged duration=600",
                "post 1 playheadUpdated position=1 bufferPosition=2 duration=600", "post 1 ended",
                "post 1 error type=X message=Decoder failed fatal=false", "post 1 error type=X message=Decoder failed fatal=true", "wait 100");
        assertOut("1 state READY", "1 state play", "1 first_frame true", "1 duration 600",
                "1 position {duration=600, bufferPosition=2, position=1}", "1 ended true",
                "1 error {code=X, category=sourceUnplayable, message=Decoder failed}");
        // The non-fatal error sends nothing, so only the fatal one reaches the stream.
        assertEquals(1, host.out.stream().filter(l -> l.startsWith("1 error")).count());
        // first_frame is listened to only after the first wait, yet exactly one line arrives.
        assertEquals(1, host.out.stream().filter(l -> l.startsWith("1 first_frame")).count());
    }

    @Test
    public void firstFrameIsSentOncePerLoad() throws Exception {
        host.steps(ENTRY + "autoPlay=true", "listen 1 first_frame", "wait 100", "call 1 pause", "call 1 play", "wait 100",
                "call 1 loadVideo entryId=1_efgh5678 autoPlay=true", "wait 100");
        // Pausing and playing again sends no second first frame; only the new load sends another.
        assertEquals(2, host.out.stream().filter("1 first_frame true"::equals).count());
    }

    @Test
    public void redirectIsRetriedUntilTheInnerPlayerExists() throws Exception {
        // With a bad entry id no inner player is created, so the redirect keeps retrying and
        // logging throughout that second.
        host.steps(ENTRY.replace("1_abcd1234", "bad"), "listen 1 first_frame", "wait 1000");
        assertTrue(logs("PlayerEngine is null") >= 10);
        host.steps("call 1 loadVideo entryId=1_efgh5678 autoPlay=true", "wait 200");
        // After a good load, the redirect succeeds exactly once, for texture 1.
        assertEquals(1, logs("Video redirected via setVideoSurface on ExoPlayer, textureId=1"));
        assertOut("1 first_frame true");
    }

    @Test
    public void liveStallIsSentToTheEdgeAtMostThreeTimesUntilReady() throws Exception {
        host.steps(LIVE + "autoPlay=true", "post 1 durationChanged duration=90000", "post 1 stateChanged state=BUFFERING", "wait 8100");
        // BUFFERING for 8.1 s on live media triggers one seek to the edge.
        assertEquals(1, logs("seekToLiveDefaultPosition 90000"));
        host.steps("wait 40000");
        // Forty more seconds add only two seeks, for three in all while no READY arrives.
        assertEquals(3, logs("seekToLiveDefaultPosition 90000"));
        host.steps("post 1 stateChanged state=READY", "post 1 stateChanged state=BUFFERING", "wait 8100");
        // READY resets the count, so the next stall seeks once more.
        assertEquals(4, logs("seekToLiveDefaultPosition 90000"));
    }

    @Test
    public void playerErrorsAreCategorisedAndNonFatalOnesOnlyLogged() throws Exception {
        host.steps(ENTRY, "listen 1 error", "wait 100",
                "post 1 error type=PLAYER_ERROR message=Connection lost fatal=false",
                "post 1 error type=PLAYER_ERROR message=Playback failed fatal=true cause=Unable to resolve host",
                "post 1 error type=PLAYER_ERROR message=Widevine license denied fatal=true",
                "post 1 error type=PLAYER_ERROR message=Geo blocked fatal=true", "wait 100");
        // The non-fatal "Connection lost" sends nothing, so the three fatal errors are the last
        // three lines. The cause "Unable to resolve host" gives networkError, the Widevine message
        // gives drmError, and "Geo blocked" gives unknown.
        assertEquals(List.of("1 error {code=PLAYER_ERROR, category=networkError, message=Playback failed}",
                "1 error {code=PLAYER_ERROR, category=drmError, message=Widevine license denied}",
                "1 error {code=PLAYER_ERROR, category=unknown, message=Geo blocked}"),
                host.out.subList(host.out.size() - 3, host.out.size()));
    }

    @Test
    public void loadErrorsGetEveryCategory() throws Exception {
        // mapErrorCategory is private and static, so it is reached by reflection and invoked with
        // a null receiver.
        Method map = KalturaFlutterTexture.class.getDeclaredMethod("mapErrorCategory",
                String.class, String.class, String.class, Throwable.class, boolean.class);
        map.setAccessible(true);
        Map<String, String> expected = Map.of("Country not allowed", "geoBlocked", "Invalid session", "authRequired",
                "Concurrent streams restricted", "accessRestricted", "Entry deleted", "contentUnavailable",
                "Bad manifest", "sourceUnplayable", "Something odd", "unknown", "Request timed out", "networkError");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), map.invoke(null, "LoadError", "E", e.getKey(), null, true));
        }
        // A cause chain holding UnknownHostException gives networkError even for an unrelated
        // message.
        assertEquals("networkError", map.invoke(null, "LoadError", "E", "x", new Exception(new java.net.UnknownHostException()), true));
    }

    @Test
    public void disposeReleasesTheTextureAndDetachDisposesTheRest() throws Exception {
        host.steps(ENTRY + "autoPlay=true", LIVE + "autoPlay=true keepScreenOn=false", "wait 100");
        KalturaFlutterTexture texture = (KalturaFlutterTexture) ((Map<?, ?>) KalturaPlayerExample.field(host.plugin, "textures")).get(1L);
        host.steps("dispose 1", "screen", "call 1 play", "listen 1 state", "detach", "call 2 play");
        // Disposing 1 leaves only 2, which opted out of keeping the screen on. 1's channels are
        // gone, and detach removes 2's.
        assertOut("dispose 1 -> true", "screen false", "1 play -> no handler", "1 state no stream", "2 play -> no handler");
        // A disposed texture reports id -1.
        assertEquals(-1, texture.getTextureId());
        assertEquals(2, logs("destroy"));
    }

    @Test
    public void aLoadAnsweredAfterDisposeDestroysItsPlayer() throws Exception {
        host.steps(ENTRY, "dispose 1", "wait 100");
        // One texture gives two destroys: one from dispose, and one when the load that answers
        // during the wait finds the texture disposed.
        assertEquals(2, logs("destroy"));
    }
}
