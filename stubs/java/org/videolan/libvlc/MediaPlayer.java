// Stand-in for libVLC's MediaPlayer (not served; a media engine, which is not rebuilt): it decodes
// nothing. play() opens the location; an answer that fails is EncounteredError, one that comes is
// Playing. Time runs on the clock while playing; for a WAV file the length is read from its header
// and EndReached comes at that time. Events arrive on the main thread.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private long length = -1;
    private long base;
    private long since = -1;
    private float rate = 1f;
    private int generation;

    /**
     * The library instance and its options are ignored here, while libVLC builds the player on
     * that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub attachViews draws nothing; libVLC's attachViews shows the video in the given
     * layout.
     */
    public void attachViews(Object layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        this.length = -1;
        this.base = 0;
    }

    public void play() {
        if (media == null || since >= 0) return;
        if (length >= 0) {
            resume();
            return;
        }
        int gen = ++generation;
        String location = media.uri.toString();
        new Thread(() -> {
            long found = open(location);
            main.post(() -> {
                if (gen != generation) return;
                if (found < 0) {
                    send(Event.EncounteredError);
                    return;
                }
                length = found;
                resume();
            });
        }).start();
    }

    private void resume() {
        since = SystemClock.uptimeMillis();
        send(Event.Playing);
        watchEnd(generation);
    }

    private void watchEnd(int gen) {
        main.postDelayed(() -> {
            if (gen != generation || since < 0) return;
            if (length > 0 && getTime() >= length) {
                base = length;
                since = -1;
                send(Event.EndReached);
            } else {
                watchEnd(gen);
            }
        }, 100);
    }

    /** The length in ms of a WAV file, 0 for other media, -1 when the location does not answer. */
    private static long open(String location) {
        // Here the media is not decoded: only the HTTP answer and a WAV header are read. libVLC
        // opens and decodes the stream itself, so non-WAV media gets length 0 and never sends
        // EndReached in this stub.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() / 100 != 2) return -1;
            try (InputStream in = conn.getInputStream()) {
                byte[] head = new byte[44];
                new DataInputStream(in).readFully(head);
                ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return 0;
                return b.getInt(40) * 1000L / b.getInt(28);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private void send(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }

    public boolean isPlaying() {
        return since >= 0;
    }

    public void pause() {
        base = getTime();
        since = -1;
    }

    public void stop() {
        generation++;
        pause();
    }

    public long getTime() {
        return since < 0 ? base : base + (long) ((SystemClock.uptimeMillis() - since) * rate);
    }

    public void setTime(long time) {
        base = time;
        if (since >= 0) since = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return length;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        base = getTime();
        if (since >= 0) since = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    public void release() {
        stop();
        listener = null;
    }
}
