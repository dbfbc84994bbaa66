package com.plugin.nativeplayer;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Live intro capture: one continuous file per episode, written from the
 * incoming PCM stream as 16-bit MONO @ 11025 Hz. Capped at CAP_SECONDS so a
 * long episode can't grow unbounded. {@link #readTail} returns the most
 * recent seconds of the live file.
 */
public final class IntroCapture {

    private static final long CAP_SECONDS = 30L * 60L;   // live cap: 30 minutes
    private static final int OUT_SR = 11025;

    public static final IntroCapture INSTANCE = new IntroCapture();

    private static FileOutputStream fos;
    private static boolean started;
    private static String livePath = "";
    private static long capBytes;
    private static long written;        // out PCM bytes written this episode

    // integer resampler state: input frames are averaged into each output frame
    private static long inFrames;
    private static long outFrames;
    private static long accSum;
    private static int  accCnt;
    private static int  inSr, inCh;
    private static String path = "";
    private static int sampleRate;
    private static int channels;

    private IntroCapture() {}

    /** Opens a fresh live capture file for the episode; no-op if capture has already started. */
    public synchronized void ensureStarted(File cacheDir, int sampleRate, int channels) {
        if (started) return;
        try {
            // newEpisode only clears started, so a stream from the previous episode is closed
            // here.
            closeFile();
            livePath = new File(cacheDir, "vv-introcap-live.pcm").getAbsolutePath();
            // Opening truncates any earlier live file.
            fos = new FileOutputStream(livePath);
            inSr = sampleRate;
            // Counts below 1 become mono, which keeps frameInBytes and the channel average from
            // dividing by zero.
            inCh = channels < 1 ? 1 : channels;
            // 1800 s * 11025 * 2 bytes = 39,690,000 bytes.
            capBytes = CAP_SECONDS * OUT_SR * 2L;
            written = 0; inFrames = 0; outFrames = 0; accSum = 0; accCnt = 0;
            started = true;
            Log.i("VVIntro", "capture START in=" + sampleRate + "/" + channels + " out=" + OUT_SR + "/1");
        } catch (Exception e) { fos = null; }
    }

    /** Closes the live file and ends capture for the current episode. */
    public synchronized void finalizeEpisode() {
        int s = (int) (written / OUT_SR / 2);
        closeFile();
        started = false;
        path = livePath; sampleRate = OUT_SR; channels = 1;
        Log.i("VVIntro", "capture FINALIZE: " + s + "s");
    }

    /** Returns the last {@code seconds} of the live file together with its start
     *  second, or null when not capturing, when less than 880000 bytes are
     *  available, or on error. */
    public synchronized kotlin.Pair<byte[], Integer> readTail(int seconds) {
        if (!started || livePath.length() == 0) return null;
        try {
            File f = new File(livePath);
            long total = f.length();
            long tail = Math.min(total, (long) seconds * OUT_SR * 2L);
            // 880000 bytes is just under 40 s at 22050 bytes per second.
            if (tail < 880_000L) return null;
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            long off = total - tail;
            raf.seek(off);
            byte[] b = new byte[(int) tail];
            raf.readFully(b);
            raf.close();
            // With 100 s written (2,205,000 bytes) and seconds=60, off=882,000 and startSec=40.
            int startSec = (int) (off / OUT_SR / 2);
            return new kotlin.Pair<byte[], Integer>(b, startSec);
        } catch (Exception e) { return null; }
    }

    /** Marks capture as ended so the next ensureStarted opens a new file. */
    public synchronized void newEpisode() {
        started = false;
    }

    /** Downmixes 16-bit PCM to mono, resamples it to OUT_SR and appends it to the live file. */
    public synchronized void write(ByteBuffer buf) {
        if (fos == null) return;
        // These early returns leave buf's position unchanged.
        if (written >= capBytes) return;          // capped — stop growing
        try {
            // A zero rate would divide by zero in the resampler.
            if (inSr <= 0) return;
            int rem = buf.remaining();
            byte[] in = new byte[rem];
            buf.get(in);
            final int frameInBytes = inCh * 2;
            // A trailing partial frame is read from buf but not carried into the next call.
            final int nFrames = rem / frameInBytes;
            byte[] out = new byte[nFrames * 2];
            int oi = 0;
            for (int f = 0; f < nFrames; f++) {
                int s = 0;
                for (int c = 0; c < inCh; c++) {
                    int lo = in[f * frameInBytes + c * 2] & 0xff;
                    int hi = in[f * frameInBytes + c * 2 + 1];
                    // hi keeps its sign and lo is masked, so each sample decodes as a signed
                    // 16-bit little-endian value.
                    s += (hi << 8) | lo;
                }
                // The channel average truncates toward zero.
                accSum += (s / inCh); accCnt++;
                inFrames++;
                // An output frame is due whenever the cumulative target inFrames*OUT_SR/inSr
                // passes outFrames. At 44100 Hz that is every 4th input frame, averaging 4. At
                // 48000 Hz the groups are 4 or 5 frames.
                long want = (inFrames * OUT_SR) / inSr;
                if (want > outFrames) {
                    int m = accCnt > 0 ? (int) (accSum / accCnt) : 0;
                    out[oi]     = (byte) (m & 0xff);
                    out[oi + 1] = (byte) ((m >> 8) & 0xff);
                    oi += 2;
                    outFrames++;
                    accSum = 0; accCnt = 0;
                }
            }
            if (oi > 0) {
                // The last write is clipped so the file stops exactly at capBytes.
                int toWrite = (int) Math.min(oi, capBytes - written);
                fos.write(out, 0, toWrite);
                written += toWrite;
            }
        } catch (Exception e) { /* non-fatal */ }
    }

    public String getPath()          { return path; }
    public int getSampleRate()       { return sampleRate; }
    public int getChannels()         { return channels; }

    /** Seconds of audio in the finished capture file, or 0. */
    public synchronized int readySeconds() {
        String p = path;
        if (p.length() == 0) return 0;
        try { return (int) (new File(p).length() / OUT_SR / 2); }
        catch (Exception e) { return 0; }
    }

    private static void closeFile() {
        try { if (fos != null) { fos.flush(); fos.close(); } } catch (Exception e) {}
        fos = null;
    }

    // Live-monitor accessors.
    public synchronized int liveSeconds() {
        return started ? (int) (written / OUT_SR / 2) : 0;
    }
    public synchronized int liveSr() { return OUT_SR; }
    public synchronized int liveCh() { return 1; }
    // The in-progress live file path, or empty when not capturing.
    public synchronized String livePath() {
        return started ? livePath : "";
    }
}
