/*
 * Covers the play command end to end: its arguments reach PlayerActivity as intent extras, the
 * engine starts and reports events, and stop, a second play, the listening cap, the end of media
 * and errors each close the player or show a message. Commands are answered through Harness.call
 * and events read from its log, with RealTimeAudioTrack installed as a shadow. The intro and EPG
 * tests check that data sent by command after play reaches the open activity, including intro data
 * sent before the activity exists.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import eu.pridemex.host.RealTimeAudioTrack;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Play, stop, is_open, EPG and intro, playback, closing and errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlayerTest {

    private final Harness h = new Harness();

    @After
    public void close() {
        h.close();
    }

    @Test
    public void playOpensThePlayerWhichReportsStartedThenClosedOnStop() throws Exception {
        h.files.put("/a.wav", Harness.wav(600));
        // A blank URL is rejected before anything starts.
        assertEquals("reject URL vuoto", h.call("play", "{\"url\":\" \"}"));
        // Position is in milliseconds; the engine must start at or past 2000.
        assertEquals("resolve null", h.call("play", "{\"url\":\"" + h.url("/a.wav") + "\",\"title\":\"Uno\",\"position\":2000,\"session\":\"s1\"}"));
        PlayerActivity p = h.openPlayer();
        // The count of intent extras is pinned at 27, so adding or removing an extra in play
        // changes this line.
        assertEquals(27, p.getIntent().getExtras().size());
        assertNotNull(h.event("started", 20));
        assertEquals("exo", p.getEngine().getName());
        assertTrue(p.getEngine().getPosition() >= 2000);
        assertEquals("resolve {\"open\":true}", h.call("is_open", "{}"));
        // Waits for some played time so that the closed event can report played above 0.
        Harness.until(() -> p.getPlayedMs() > 0, 5);
        assertEquals("resolve null", h.call("stop", "{}"));
        // substring(7) drops "closed " (six letters and a space), leaving the JSON data.
        JSONObject closed = new JSONObject(h.event("closed", 1).substring(7));
        assertTrue(closed.getLong("position") >= 2000);
        assertTrue(closed.getLong("played") > 0);
        assertFalse(closed.getBoolean("capped"));
        assertEquals("s1", closed.getString("session"));
        assertTrue(p.isFinishing());
        assertEquals("resolve {\"open\":false}", h.call("is_open", "{}"));
    }

    @Test
    public void aNewPlayClosesTheOpenPlayerFirst() throws Exception {
        h.files.put("/a.wav", Harness.wav(600));
        h.call("play", "{\"url\":\"" + h.url("/a.wav") + "\",\"session\":\"first\"}");
        PlayerActivity first = h.openPlayer();
        // A second play while the first player is open closes it, emitting the first session's
        // closed event, before the new one starts.
        h.call("play", "{\"url\":\"" + h.url("/a.wav") + "\",\"session\":\"second\"}");
        assertTrue(h.event("closed", 1).contains("\"session\":\"first\""));
        assertTrue(first.isFinishing());
        assertTrue(h.openPlayer().getIntent().getStringExtra("session").equals("second"));
    }

    @Test
    public void introSentBeforeThePlayerOpensIsAppliedWhenItOpens() throws Exception {
        h.files.put("/a.wav", Harness.wav(600));
        h.call("play", "{\"url\":\"" + h.url("/a.wav") + "\"}");
        // update_intro arrives before the activity is created, so it is held as the pending intro
        // and taken when the player opens.
        h.call("update_intro", "{\"introStart\":0,\"introEnd\":25,\"skipIntro\":true}");
        assertNotNull(PlayerActivity.Companion.getPendingIntro());
        PlayerActivity p = h.openPlayer();
        assertNull(PlayerActivity.Companion.getPendingIntro());
        assertTrue(Harness.until(() -> p.skipBtn.getVisibility() == View.VISIBLE, 10));
    }

    @Test
    public void updateEpgShowsNowNextAndProgress() throws Exception {
        PlayerActivity p = h.play(",\"live\":true");
        long now = System.currentTimeMillis();
        // The programme began ten minutes ago and ends in ten, so the progress bar should be about
        // halfway, between 450 and 550.
        h.call("update_epg", "{\"now\":\"Tg\",\"next\":\"Meteo\",\"start\":" + (now - 600000) + ",\"end\":" + (now + 600000) + "}");
        assertEquals(View.VISIBLE, p.epgBox.getVisibility());
        assertEquals("Tg", ((android.widget.TextView) p.epgBox.getChildAt(0)).getText().toString());
        int progress = ((android.widget.ProgressBar) p.epgBox.getChildAt(1)).getProgress();
        assertTrue(progress > 450 && progress < 550);
    }

    @Test
    public void theCapStopsPlaybackAndClosesCapped() throws Exception {
        // capSec 1 limits playback to one second of played time, after which the player closes
        // with capped true.
        h.play(",\"capSec\":1");
        assertTrue(h.event("closed", 30).contains("\"capped\":true"));
    }

    @Test
    public void theEndWithNothingNextCloses() throws Exception {
        // A one-second file with no next episode closes by itself, not through the cap.
        h.files.put("/short.wav", Harness.wav(1));
        h.call("play", "{\"url\":\"" + h.url("/short.wav") + "\"}");
        h.openPlayer();
        assertTrue(h.event("closed", 30).contains("\"capped\":false"));
    }

    @Test
    public void networkErrorsReconnectABoundedNumberOfTimesThenShowTheMessage() throws Exception {
        // Nothing plays, so nothing counts towards the cap.
        h.call("play", "{\"url\":\"" + h.url("/missing.wav") + "\",\"capSec\":1}");
        PlayerActivity p = h.openPlayer();
        // Every 404 is a request, so more than one request means a reconnect happened.
        assertTrue(Harness.until(() -> h.requests.size() > 1, 20));
        // The message is empty or a reconnecting notice while retries go on; the wait ends once it
        // shows anything else, the final error.
        assertTrue(Harness.until(() -> !p.msgView.getText().toString().matches("|Riconnessione.*"), 60));
        int tried = h.requests.size();
        // Five more seconds without new requests shows the retries have stopped.
        Harness.until(() -> false, 5);
        assertEquals(tried, h.requests.size());
        assertEquals(0, p.getPlayedMs());
        assertNull(h.event("closed", 0));
    }

    @Test
    public void otherErrorsShowTheMessageAtOnce() throws Exception {
        // 4096 zero bytes are served with status 200 but are not playable audio, so the error is
        // not a network one.
        h.files.put("/bad.wav", new byte[4096]);
        h.call("play", "{\"url\":\"" + h.url("/bad.wav") + "\"}");
        PlayerActivity p = h.openPlayer();
        assertTrue(Harness.until(() -> p.msgView.getVisibility() == View.VISIBLE, 20));
        assertFalse(p.msgView.getText().toString().startsWith("Riconnessione"));
        // A single request shows no reconnection was tried.
        assertEquals(1, h.requests.size());
    }

}
