/*
 * Checks the IntroCapture singleton, which turns played PCM into a mono 11025 Hz file of 16-bit
 * samples, stops it at thirty minutes and reads back its tail. One test feeds it through a real
 * playback in a Harness; the others call ensureStarted and write directly with generated buffers.
 * Because the capture is one shared instance, finalizeEpisode runs both before and after every
 * test so no file or count carries over between them.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live intro capture from ExoEngine's audio output. */
@RunWith(RobolectricTestRunner.class)
public class IntroCaptureTest {

    private final IntroCapture capture = IntroCapture.INSTANCE;
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    @org.junit.Before
    @After
    public void end() {
        capture.finalizeEpisode();
    }

    private static ByteBuffer pcm(int frames, int channels, java.util.function.IntUnaryOperator sample) {
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Channel c adds c × 100 to the sample, so stereo channels differ by 100 and the downmix
        // can be checked; flip readies the buffer for reading from its start.
        for (int i = 0; i < frames; i++) for (int c = 0; c < channels; c++) b.putShort((short) (sample.applyAsInt(i) + c * 100));
        b.flip();
        return b;
    }

    private short[] live() throws Exception {
        // Reads the whole live file back as little-endian 16-bit samples.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(capture.livePath()).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] out = new short[b.remaining() / 2];
        b.asShortBuffer().get(out);
        return out;
    }

    @Test
    public void playedAudioIsCapturedAsMono11025AndANewEpisodeStartsAFreshFile() throws Exception {
        Harness h = new Harness();
        h.files.put("/s.wav", Harness.wav(20, 22050, 2, i -> 1000));
        h.call("play", "{\"url\":\"" + h.url("/s.wav") + "\"}");
        PlayerActivity p = h.openPlayer();
        assertTrue(Harness.until(() -> capture.liveSeconds() >= 19, 30));
        assertEquals(11025, capture.liveSr());
        short[] s = live();
        // The length must be within one second, 11025 samples, of 20 s.
        assertEquals(20 * 11025, s.length, 11025);
        assertEquals(1000, s[s.length / 2]);
        capture.newEpisode();
        assertEquals("", capture.livePath());
        h.close();
        assertEquals(0, capture.liveSeconds());
        Harness.until(() -> false, 1);
    }

    @Test
    public void stereo44100And48000AreDownmixedAndResampled() throws Exception {
        capture.ensureStarted(cache, 44100, 2);
        capture.write(pcm(44100, 2, i -> i % 4 == 0 ? 400 : 0));
        short[] s = live();
        assertEquals(11025, s.length);
        // The first channel runs 400, 0, 0, 0 and the second 500, 100, 100, 100; averaging
        // channels gives 450, 50, 50, 50, and four 44100 Hz frames per 11025 Hz sample average to
        // (450 + 50 × 3) / 4 = 150, the value written here as (400 + 50 × 4) / 4.
        assertEquals((400 + 50 * 4) / 4, s[0]);
        capture.newEpisode();
        capture.ensureStarted(cache, 48000, 2);
        // Ten writes of 4800 frames make one second at 48000 Hz, hence 11025 samples out; the
        // channels -2000 and -1900 average to -1950.
        for (int k = 0; k < 10; k++) capture.write(pcm(4800, 2, i -> -2000));
        s = live();
        assertEquals(11025, s.length);
        assertEquals(-1950, s[100]);
    }

    @Test
    public void theCaptureStopsAtThirtyMinutes() throws Exception {
        capture.ensureStarted(cache, 11025, 1);
        ByteBuffer minute = pcm(11025 * 60, 1, i -> 7);
        // duplicate shares the content but has its own position, so the same minute can be written
        // 31 times; its byte order resets to big-endian, hence the order call. Of 31 minutes
        // written the file keeps 30 × 60 × 11025 × 2 = 39,690,000 bytes.
        for (int m = 0; m < 31; m++) capture.write(minute.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        assertEquals(30L * 60 * 11025 * 2, new File(capture.livePath()).length());
        assertEquals(1800, capture.liveSeconds());
    }

    @Test
    public void readTailGivesTheLastSecondsWithTheirStartOrNullBelow880000Bytes() throws Exception {
        // Before ensureStarted there is nothing to read.
        assertNull(capture.readTail(60));
        capture.ensureStarted(cache, 11025, 1);
        capture.write(pcm(11025 * 39, 1, i -> i / 11025));
        // 39 s is 39 × 11025 × 2 = 859,950 bytes, under the 880000-byte floor, so the answer is
        // still null.
        assertNull(capture.readTail(60));
        capture.write(pcm(11025 * 61, 1, i -> 39 + i / 11025));
        Pair<byte[], Integer> tail = capture.readTail(60);
        // Each sample holds its own second index; after 100 s the last 60 start at second 40 and
        // span 60 × 11025 × 2 = 1,323,000 bytes, whose first little-endian byte is 40.
        assertEquals(40, (int) tail.getSecond());
        assertEquals(60 * 11025 * 2, tail.getFirst().length);
        assertEquals(40, tail.getFirst()[0]);
    }
}
