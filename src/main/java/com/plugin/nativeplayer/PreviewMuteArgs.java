/*
 * Holder for a single mute flag that starts as true until set; unlike the other argument classes
 * it has no @InvokeArg annotation.
 */
package com.plugin.nativeplayer;

public final class PreviewMuteArgs {
    private boolean muted = true;

    public final boolean getMuted() {
        return muted;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }
}
