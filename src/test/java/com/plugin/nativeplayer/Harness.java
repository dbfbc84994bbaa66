/*
 * Stands up the app's main activity with the plugin attached, runs plugin commands by name and
 * captures their answers and listener events as "name data" strings. It also serves entries of the
 * files map over a loopback HTTP server started on first use, logging each request URI, and builds
 * WAV bodies to serve. Time passes only through until, which advances the main looper in small
 * steps, so tests poll state rather than block. close must run after each test: it stops the
 * server, closes any open player and clears the pending intro, both of which live in
 * PlayerActivity's companion and outlive this object.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.tauri.plugin.Invoke;

import com.sun.net.httpserver.HttpServer;

import eu.pridemex.app.MainActivity;
import eu.pridemex.host.Device;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app as the start command joins it: MainActivity, the plugin on it, commands with JSON. */
final class Harness {

    final MainActivity activity;
    final NativePlayerPlugin plugin;
    final List<String> events = new CopyOnWriteArrayList<>();
    /** Paths served on 127.0.0.1 by {@link #url}: a body, or a status ("404"), or a redirect ("302 /to"), or a Supplier of one. */
    final Map<String, Object> files = new ConcurrentHashMap<>();
    /**
     * Every request URI, query included, in arrival order; it is appended from the HTTP server's
     * thread, and tests count it to see retries.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    Harness() {
        Device.boot();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = new NativePlayerPlugin(activity);
        // Each event is stored as its name, a space, then its data, which is why event matches on
        // the name plus a space.
        plugin.listener = (name, data) -> events.add(name + " " + data);
    }

    /** Calls a command and waits for its answer: "resolve <data>" or "reject <reason>". */
    String call(String command, String json) throws Exception {
        // A one-element array lets the callback hand back the answer; it stays null, and null is
        // returned, if no answer comes within 30 s.
        String[] answer = new String[1];
        Invoke invoke = new Invoke(json, (ok, data) -> answer[0] = (ok ? "resolve " : "reject ") + data);
        // The command name must be a public plugin method taking a single Invoke, found by
        // reflection.
        NativePlayerPlugin.class.getMethod(command, Invoke.class).invoke(plugin, invoke);
        until(() -> answer[0] != null, 30);
        return answer[0];
    }

    /** Lets time pass for the main looper and the players, until the condition or the limit. */
    static boolean until(BooleanSupplier done, double seconds) throws InterruptedException {
        // Each step sleeps 10 ms of real time and advances the main looper by 20 ms, 50 steps per
        // second asked, so until(c, 5) takes up to 250 steps: 5 s of looper time in about 2.5 s of
        // wall time. The condition is checked once more after the loop so the result reflects the
        // final state.
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    /**
     * Returns the earliest event of that name, not the newest, or null if none arrived in time;
     * matching the name plus a space keeps one name from matching a longer one that starts with
     * it.
     */
    String event(String name, double seconds) throws InterruptedException {
        until(() -> events.stream().anyMatch(e -> e.startsWith(name + " ")), seconds);
        return events.stream().filter(e -> e.startsWith(name + " ")).findFirst().orElse(null);
    }

    /** Creates the activity that the app started last, as Android would. */
    PlayerActivity openPlayer() {
        // Takes the started-activity intent off the shadow application, so each one can be opened
        // only once, then creates and resumes the activity with it, since Robolectric does not
        // launch it on its own.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /** Plays ten minutes of served WAV with the given further arguments and opens the player. */
    PlayerActivity play(String args) throws Exception {
        // args is spliced in right after the url field, so it must be empty or begin with a comma.
        files.put("/long.wav", wav(600));
        call("play", "{\"url\":\"" + url("/long.wav") + "\"" + args + "}");
        return openPlayer();
    }

    String url(String path) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is created once per Harness and
            // shared by every later url call.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                String path2 = x.getRequestURI().getPath();
                requests.add(x.getRequestURI().toString());
                Object body = files.get(path2);
                // A Supplier is evaluated on each request, so a test can run code while a download
                // is in progress.
                if (body instanceof Supplier) body = ((Supplier<?>) body).get();
                if (body instanceof byte[]) {
                    x.sendResponseHeaders(200, ((byte[]) body).length);
                    try (OutputStream out = x.getResponseBody()) { out.write((byte[]) body); }
                } else {
                    // Anything that is not bytes is a status line: an unknown path answers 404,
                    // and "302 /to" splits into status 302 plus a Location header of /to.
                    String[] status = body == null ? new String[] {"404"} : body.toString().split(" ");
                    if (status.length > 1) x.getResponseHeaders().add("Location", status[1]);
                    // A length of -1 sends the status with no response body.
                    x.sendResponseHeaders(Integer.parseInt(status[0]), -1);
                }
                x.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        if (server != null) server.stop(0);
        PlayerActivity p = PlayerActivity.Companion.getCurrent();
        if (p != null) p.closeNow();
        PlayerActivity.Companion.setPendingIntro(null);
    }

    /** A 16-bit PCM WAV whose sample i of each channel is sample.apply(i). */
    static byte[] wav(int seconds, int rate, int channels, java.util.function.IntUnaryOperator sample) {
        int frames = seconds * rate;
        // 44 header bytes, then two bytes per sample per channel: wav(600) at the defaults is 600
        // × 8000 = 4,800,000 frames, 9,600,000 data bytes and 9,600,044 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian header carries, among its fields, the overall size 36 plus the data
        // size, PCM format 1, the channel count, the rate, the byte rate rate × channels × 2, the
        // block size channels × 2, 16 bits per sample and the data size.
        b.putInt(0x46464952).putInt(36 + frames * channels * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).putInt(0x61746164).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++) {
            // Every channel of frame i gets the same value, cut to 16 bits.
            for (int c = 0; c < channels; c++) b.putShort((short) sample.applyAsInt(i));
        }
        return b.array();
    }

    static byte[] wav(int seconds) {
        // A sawtooth at 8000 Hz mono: i % 80 runs 0 to 79, so samples climb from -16000 to 15600
        // and repeat every 80 samples, 100 times a second.
        return wav(seconds, 8000, 1, i -> (i % 80) * 400 - 16000);
    }
}
