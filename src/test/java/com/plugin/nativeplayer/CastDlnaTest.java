package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.pridemex.host.RealTimeAudioTrack;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Cast and DLNA targets from the player, through a bridge on 127.0.0.1:9912. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class CastDlnaTest {

    private final Harness h = new Harness();
    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer bridge;

    private void bridge(String renderers) throws Exception {
        bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 9912), 0);
        bridge.createContext("/dlna/", x -> {
            String q = URLDecoder.decode(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // substring(6) drops the six characters of "/dlna/", so "/dlna/scan?secs=3" is
            // recorded as "scan secs=3".
            asked.add(x.getRequestURI().getPath().substring(6) + " " + q);
            // A query starting with secs= is the scan and gets the renderer list; any other query
            // gets ok only if it names c=tv-1, and the error body otherwise.
            byte[] body = (q.startsWith("secs=") ? renderers : q.contains("c=tv-1") ? "{\"ok\":true}" : "{\"error\":\"rifiutato\"}").getBytes();
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        bridge.start();
    }

    @After
    public void close() {
        h.close();
        bridge.stop(0);
    }

    private PlayerActivity castMenu() throws Exception {
        PlayerActivity p = h.play(",\"title\":\"Film\"");
        h.event("started", 20);
        PlayerControlsTest.control(p, "cast").performClick();
        assertTrue(Harness.until(() -> p.menu != null, 15));
        return p;
    }

    @Test
    public void aDlnaTargetPlaysAndThenPausesSeeksAndStopsThroughTheBridge() throws Exception {
        bridge("[{\"id\":\"tv-1\",\"name\":\"Salotto\",\"model\":\"\",\"address\":\"192.0.2.5\"},{\"id\":\"tv-2\",\"name\":\"Cucina\",\"model\":\"Bravia\"}]");
        PlayerActivity p = castMenu();
        assertEquals("scan secs=3", asked.get(0));
        assertNotNull(PlayerControlsTest.control(p, "Cucina\nBravia"));
        PlayerControlsTest.control(p, "Salotto\n192.0.2.5").performClick();
        assertTrue(Harness.until(() -> "In trasmissione".contentEquals(p.msgView.getText()), 5));
        assertEquals("play c=tv-1&u=" + h.url("/long.wav") + "&t=Film", asked.get(1));
        // Once casting starts, the local engine is expected to stay paused.
        assertFalse(p.getEngine().isPlaying());
        PlayerControlsTest.control(p, "play").performClick();
        // The seek is in milliseconds, and the bridge receives whole seconds, so 42_000 is
        // expected to arrive as s=42.
        p.seekTo(42_000);
        p.onBackPressed();
        // Requests 0 and 1 are the scan and the play, so the three control requests bring the
        // count to 5.
        assertTrue(Harness.until(() -> asked.size() == 5, 5));
        assertEquals(List.of("cmd c=tv-1&a=Pause", "seek c=tv-1&s=42", "cmd c=tv-1&a=Stop"), asked.subList(2, 5));
    }

    @Test
    public void anErrorAnswerShowsAsTheMessage() throws Exception {
        bridge("[{\"id\":\"tv-2\",\"name\":\"Cucina\",\"model\":\"Bravia\"}]");
        PlayerActivity p = castMenu();
        PlayerControlsTest.control(p, "Cucina\nBravia").performClick();
        assertTrue(Harness.until(() -> "{\"error\":\"rifiutato\"}".contentEquals(p.msgView.getText()), 5));
    }

    @Test
    public void noTargetsGiveAnEmptyMenu() throws Exception {
        bridge("[]");
        PlayerActivity p = castMenu();
        // With no renderers, the menu's first group is expected to hold a single child.
        assertEquals(1, ((android.view.ViewGroup) ((android.view.ViewGroup) p.menu).getChildAt(0)).getChildCount());
    }
}
