/*
 * Example host: plays Flutter's engine and the Dart app under Robolectric. It builds an Activity,
 * the stand-in messenger and texture registry, attaches KalturaPlayerPlugin as Flutter would
 * (engine, then activity), then runs a script one step a line and prints every answer and event:
 *   create key=value...                   call <id> <method> key=value...
 *   listen <id> <stream>                  cancel <id> <stream>
 *   post <id> <event> key=value...        wait <ms>
 *   screen                                dispose <id>
 *   detach
 * Streams: state, position, duration, first_frame, ended, error. Events: stateChanged state=,
 * playheadUpdated position= bufferPosition= duration=, durationChanged duration=, ended,
 * error type= message= fatal= cause= (cause: the message of an exception's cause).
 * Values: true/false are Booleans, whole numbers Integers, the rest Strings. '#' starts a comment.
 * Run: mvn -B -q test -Dtest=KalturaPlayerExample -Dscript=example/session.txt
 */
package com.telnolin.kaltura_player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;

import com.kaltura.playkit.PKError;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.tvplayer.KalturaPlayer;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class KalturaPlayerExample {

    /**
     * Captures each key and a value that runs lazily up to the next " word=" or the end, so a
     * value may hold spaces. For example, "message=Decoder failed fatal=false" gives message
     * "Decoder failed" and fatal "false".
     */
    private static final Pattern PAIR = Pattern.compile("(\\w+)=(.*?)(?= \\w+=|$)");

    /**
     * setup() takes the Activity through create, start and resume, so getWindow() has the
     * attributes that the screen step reads.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BinaryMessenger messenger = new BinaryMessenger();
    final KalturaPlayerPlugin plugin = new KalturaPlayerPlugin();
    final FlutterPluginBinding binding = new FlutterPluginBinding(activity.getApplicationContext(), messenger, new TextureRegistry());
    /** Every answer and event printed so far, in order. */
    final List<String> out = new ArrayList<>();

    public KalturaPlayerExample() {
        // JUnit makes a new instance for each test method, so every test starts with its own
        // plugin, messenger and empty texture map.
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
    }

    @Test
    public void run() throws Exception {
        // Copies the Log output that Robolectric captures to stdout as well, so the player's Log.d
        // lines appear between the printed steps.
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/session.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            steps(line);
        }
    }

    /** Runs script lines. */
    void steps(String... lines) throws Exception {
        // Trimming is needed because the tests' create prefixes end with a space. Without it, the
        // last value would keep a trailing space, since PAIR ends a value only at the end of the
        // text.
        for (String line : lines) step(line.trim());
    }

    private void step(String line) throws Exception {
        // A limit of 4 keeps the key=value tail whole in w[3]: "call 1 setMaxVideoSize width=640
        // height=360" gives call, 1, setMaxVideoSize and "width=640 height=360". A step missing a
        // needed word throws ArrayIndexOutOfBoundsException.
        String[] w = line.split(" ", 4);
        switch (w[0]) {
            case "create":
                // create has no id or method word, so its pairs come from everything after the
                // word rather than from w[3].
                invoke("create", "istat_kaltura_player", "create", values(line.substring("create".length())));
                break;
            case "call":
                // Each texture answers on its own channel named with its id, and the label, such
                // as "1 play", prefixes the printed answer.
                invoke(w[1] + " " + w[2], "istat_kaltura_player/player_method_call_" + w[1], w[2], values(w.length > 3 ? w[3] : ""));
                break;
            case "listen":
                // listen answers false when no handler is registered under that stream name, for
                // example after the texture was disposed.
                boolean listening = messenger.listen(stream(w), event -> print(w[1] + " " + w[2] + " " + event));
                if (!listening) print(w[1] + " " + w[2] + " no stream");
                break;
            case "cancel":
                messenger.cancel(stream(w));
                break;
            case "post":
                // The event bypasses the channels and goes to the player itself, which queues
                // delivery on the main looper. Listeners therefore see it only once a later wait
                // runs the looper.
                player(w[1]).post(event(w[2], values(w.length > 3 ? w[3] : "")));
                break;
            case "wait":
                // Advances Robolectric's clock and runs every main-looper task that falls due
                // within it, so delayed timers fire only through this step.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            case "screen":
                print("screen " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
                break;
            case "dispose":
                // The id goes through values, so it arrives as an Integer.
                invoke("dispose " + w[1], "istat_kaltura_player", "dispose", values("textureId=" + w[1]));
                break;
            case "detach":
                plugin.onDetachedFromActivity();
                plugin.onDetachedFromEngine(binding);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    private static String stream(String[] w) {
        return "istat_kaltura_player/events_" + w[1] + "_" + w[2];
    }

    private static Map<String, Object> values(String text) {
        Map<String, Object> values = new HashMap<>();
        Matcher m = PAIR.matcher(text);
        while (m.find()) {
            String v = m.group(2);
            // true and false become Boolean, an optional minus sign followed by digits becomes
            // Integer, and anything else stays a String, so "1_abcd1234" is a String. A number
            // beyond int's range makes Integer.valueOf throw NumberFormatException.
            values.put(m.group(1), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v)
                    : v.matches("-?\\d+") ? (Object) Integer.valueOf(v) : v);
        }
        return values;
    }

    private void invoke(String label, String channel, String method, Map<String, Object> arguments) {
        boolean handled = messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print(label + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                print(label + " -> error " + code + " " + message + " " + details);
            }

            @Override
            public void notImplemented() {
                print(label + " -> not implemented");
            }
        });
        // handled is false when no handler took the call at all, as after dispose or detach.
        if (!handled) print(label + " -> no handler");
    }

    /** The texture's player, reached as the plugin holds it. */
    KalturaPlayer player(String textureId) throws Exception {
        // Reads the plugin's private map, keyed by Long, and then that texture's private player.
        // An id with no texture gives null, and field then throws NullPointerException.
        Object texture = ((Map<?, ?>) field(plugin, "textures")).get(Long.valueOf(textureId));
        return (KalturaPlayer) field(texture, "player");
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static PlayerEvent event(String name, Map<String, Object> v) {
        switch (name) {
            case "stateChanged":
                // state must be IDLE, BUFFERING or READY; valueOf throws for any other name and
                // for a missing one.
                return new PlayerEvent.StateChanged(PlayerState.valueOf((String) v.get("state")));
            case "playheadUpdated":
                return new PlayerEvent.PlayheadUpdated(number(v, "position"), number(v, "bufferPosition"), number(v, "duration"));
            case "durationChanged":
                return new PlayerEvent.DurationChanged(number(v, "duration"));
            case "ended":
                return new PlayerEvent.Ended();
            case "error":
                // With cause given, the error's exception wraps an inner Exception whose message
                // is that text, such as "Unable to resolve host".
                Throwable cause = v.containsKey("cause") ? new RuntimeException("playback failed", new Exception((String) v.get("cause"))) : null;
                // type passes through as parsed, either String or Integer. fatal is true only for
                // the Boolean true, so a missing fatal means non-fatal.
                return new PlayerEvent.Error(new PKError(v.get("type"), (String) v.get("message"), Boolean.TRUE.equals(v.get("fatal")), cause));
            default:
                throw new IllegalArgumentException("unknown event " + name);
        }
    }

    private static long number(Map<String, Object> v, String key) {
        // A missing or non-numeric value counts as 0, so playheadUpdated without duration= reports
        // duration 0.
        return v.get(key) instanceof Number ? ((Number) v.get(key)).longValue() : 0L;
    }
}
