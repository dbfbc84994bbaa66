/*
 * Drives the player with the VLC engine through a Harness that is closed after each test. One test
 * checks that the engine argument picks VLC, and that the engine control swaps to "exo" and back
 * while playback carries on from the same position. The other checks that a file that plays to its
 * end closes the player, and that a missing file shows a message without any started event.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VLC engine. */
@RunWith(RobolectricTestRunner.class)
public class VlcEngineTest {

    private final Harness h = new Harness();

    @After
    public void close() {
        h.close();
    }

    @Test
    public void vlcIsChosenByTheArgumentAndTheEngineControlSwitchesAtTheSamePosition() throws Exception {
        PlayerActivity p = h.play(",\"engine\":\"vlc\",\"position\":30000");
        assertNotNull(h.event("started", 10));
        assertEquals("vlc", p.getEngine().getName());
        assertEquals(600_000, p.getEngine().getDuration());
        // Waits until playback is past 31 s, one second beyond the 30000 ms start, so the switch
        // happens while the file is playing.
        Harness.until(() -> p.getEngine().getPosition() > 31_000, 5);
        long at = p.getEngine().getPosition();
        PlayerControlsTest.control(p, "engine").performClick();
        assertEquals("exo", p.getEngine().getName());
        // The new engine must go on at or after the position read before the click, not restart
        // from zero.
        assertTrue(Harness.until(() -> p.getEngine().getPosition() >= at, 10));
        PlayerControlsTest.control(p, "engine").performClick();
        assertEquals("vlc", p.getEngine().getName());
    }

    @Test
    public void vlcEndAndErrorReachThePlayer() throws Exception {
        h.files.put("/short.wav", Harness.wav(1));
        h.call("play", "{\"url\":\"" + h.url("/short.wav") + "\",\"engine\":\"vlc\"}");
        h.openPlayer();
        assertNotNull(h.event("closed", 10));
        // Clearing the events leaves only those of the second play for the final check.
        h.events.clear();
        h.call("play", "{\"url\":\"" + h.url("/none.wav") + "\",\"engine\":\"vlc\"}");
        PlayerActivity p = h.openPlayer();
        // Messages that begin with "Riconnessione" do not end the wait; it ends only when some
        // other message is visible.
        assertTrue(Harness.until(() -> p.msgView.getVisibility() == View.VISIBLE && !p.msgView.getText().toString().startsWith("Riconnessione"), 60));
        assertFalse(h.events.stream().anyMatch(e -> e.startsWith("started")));
    }
}
