package com.plugin.nativeplayer;

import kotlin.jvm.internal.Intrinsics;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Media3 listener that routes readiness, end of playback and errors back to the activity.
 */
public final class ExoPlayerListener implements Player.Listener {
    final PlayerActivity activity;

    public ExoPlayerListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_READY recurs after every rebuffer, so markStarted can run more than once per item.
        if (playbackState == Player.STATE_READY) {
            this.activity.markStarted();
        }
        if (playbackState == Player.STATE_ENDED) {
            this.activity.onEnded();
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        String message = error.getLocalizedMessage();
        // Italian fallback text, used when the exception carries no message.
        if (message == null) {
            message = "Impossibile riprodurre questo contenuto.";
        }
        int errorCode = error.errorCode;
        // IO error codes (2xxx) trigger a reconnect instead of a fatal error
        if (2000 <= errorCode && errorCode < 3000) {
            this.activity.reconnect(message);
        } else {
            this.activity.onError(message);
        }
    }
}
