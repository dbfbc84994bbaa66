/*
 * Drives episode lists, intro skipping and live channel switching through the plugin's play and
 * update_intro commands, then checks the resulting PlayerActivity and the events the plugin's
 * listener recorded. Each test builds its own Harness, whose served files, HTTP server and open
 * player are torn down after the test. Episode and channel lists are passed as JSON text inside a
 * string argument, which list builds.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Episodes, intro and credits, channels. */
@RunWith(RobolectricTestRunner.class)
public class EpisodesChannelsTest {

    private final Harness h = new Harness();

    @After
    public void close() {
        h.close();
    }

    /**
     * Builds the JSON array that sits inside a string value of the play arguments, so its quotes
     * are escaped; entry i gets the served URL of paths[i] and the title "T" plus i, so list("/a",
     * "/b") yields two entries titled T0 and T1.
     */
    private String list(String... paths) throws Exception {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < paths.length; i++) {
            b.append(i > 0 ? "," : "").append("{\\\"url\\\":\\\"").append(h.url(paths[i])).append("\\\",\\\"title\\\":\\\"T").append(i).append("\\\"}");
        }
        return b.append("]").toString();
    }

    /**
     * A 60-second first episode with creditsFromEnd 50 reaches its credits 10 s in, well inside
     * the 30 s wait, and is expected to move to index 1; the 2-second last episode must then close
     * the player without ever emitting index 2.
     */
    @Test
    public void creditsMoveToTheNextEpisodeAndTheLastEndCloses() throws Exception {
        h.files.put("/e1.wav", Harness.wav(60));
        h.files.put("/e2.wav", Harness.wav(2));
        h.call("play", "{\"url\":\"" + h.url("/e1.wav") + "\",\"episodes\":\"" + list("/e1.wav", "/e2.wav") + "\",\"creditsFromEnd\":50}");
        PlayerActivity p = h.openPlayer();
        assertEquals("episode {\"index\":1}", h.event("episode", 30));
        assertEquals(1, p.getEpIndex());
        assertEquals("T1", p.getTitle());
        assertTrue(h.event("closed", 30) != null);
        assertFalse(h.events.stream().anyMatch(e -> e.equals("episode {\"index\":2}")));
    }

    @Test
    public void theListMenuPicksAnEpisode() throws Exception {
        PlayerActivity p = h.play(",\"episodes\":\"" + list("/long.wav", "/long.wav", "/long.wav") + "\",\"epIndex\":0");
        PlayerControlsTest.control(p, "list").performClick();
        PlayerControlsTest.control(p, "T2").performClick();
        // Choosing an entry closes the menu and emits the chosen index.
        assertNull(p.menu);
        assertEquals("episode {\"index\":2}", h.event("episode", 1));
    }

    /**
     * Intro bounds are in seconds and positions in milliseconds: starting at 10000 ms is before
     * the intro's 12 s, so the button stays hidden until the seek to 12_000, and skipping lands on
     * 200 s, that is 200_000 ms.
     */
    @Test
    public void theSkipButtonShowsInsideTheIntroAndSkipsToItsEnd() throws Exception {
        PlayerActivity p = h.play(",\"position\":10000,\"introStart\":12,\"introEnd\":200,\"skipIntro\":true");
        View skip = p.skipBtn;
        assertEquals(View.GONE, skip.getVisibility());
        PlayerControlsTest.control(p, "play").performClick();
        p.seekTo(12_000);
        assertTrue(Harness.until(() -> skip.getVisibility() == View.VISIBLE, 5));
        skip.performClick();
        assertTrue(Harness.until(() -> p.getEngine().getPosition() == 200_000, 5));
        assertEquals(View.GONE, skip.getVisibility());
    }

    @Test
    public void autoSkipSeeksOnceByItself() throws Exception {
        PlayerActivity p = h.play("");
        h.event("started", 20);
        PlayerControlsTest.control(p, "play").performClick();
        p.seekTo(0);
        // With skipAuto the player seeks past the intro by itself, from 0 to 100 s; seeking back
        // to 50 s inside the intro must then stay put, showing the automatic skip fires once, and
        // the button stays hidden.
        h.call("update_intro", "{\"introStart\":0,\"introEnd\":100,\"skipIntro\":true,\"skipAuto\":true}");
        assertTrue(Harness.until(() -> p.getEngine().getPosition() == 100_000, 5));
        p.seekTo(50_000);
        // Lets one second of player time pass so that a second automatic skip would have had time
        // to happen.
        Harness.until(() -> false, 1);
        assertEquals(50_000, p.getEngine().getPosition());
        assertEquals(View.GONE, p.skipBtn.getVisibility());
    }

    /**
     * Starting on the last of three channels, up wraps to 0 and a channel-down key from 0 wraps
     * back to 2; every switch appends an event, so the newest entry in the list is read rather
     * than the first match.
     */
    @Test
    public void channelsWrapAndEmitTheirIndex() throws Exception {
        PlayerActivity p = h.play(",\"live\":true,\"channels\":\"" + list("/long.wav", "/long.wav", "/long.wav") + "\",\"chIndex\":2");
        PlayerControlsTest.control(p, "chup").performClick();
        assertEquals("channel {\"index\":0}", h.events.get(h.events.size() - 1));
        assertEquals("T0", p.getTitle());
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("channel {\"index\":2}", h.events.get(h.events.size() - 1));
        PlayerControlsTest.control(p, "list").performClick();
        PlayerControlsTest.control(p, "T1").performClick();
        assertEquals("channel {\"index\":1}", h.events.get(h.events.size() - 1));
        assertNotNull(p.getEngine());
    }
}
