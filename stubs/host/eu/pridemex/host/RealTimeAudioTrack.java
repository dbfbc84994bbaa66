// The device's speaker for the start command: Robolectric's AudioTrack counts every byte written as
// played at once; this one plays PCM at its sample rate on the device's clock and takes no more
// than its buffer holds beyond what has been played, so players run in real time.
package eu.pridemex.host;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject private AudioTrack track;
    private long written;   // frames taken
    private long played;    // frames played before the current start
    private long since = -1;

    private long frameBytes() {
        return Math.max(1, track.getChannelCount()) * 2L;
    }

    private long head() {
        long now = since < 0 ? played : played + (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000;
        return Math.min(now, written);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer buffer, int position, int sizeInBytes, int format, boolean isBlocking) {
        long room = (track.getBufferSizeInFrames() - (written - head())) * frameBytes();
        int size = (int) Math.max(0, Math.min(sizeInBytes, room) / frameBytes() * frameBytes());
        if (size == 0) return 0;
        int taken = super.native_write_native_bytes(buffer, position, size, format, isBlocking);
        written += taken / frameBytes();
        return taken;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (since < 0) since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        played = head();
        since = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        written = head();
    }
}
