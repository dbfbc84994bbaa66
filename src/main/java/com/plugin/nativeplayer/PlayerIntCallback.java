/*
 * Callback that unboxes its argument to an int and returns whatever PlayerActivity.onIntResult
 * yields for it, the stored value and the activity.
 */
package com.plugin.nativeplayer;

public final class PlayerIntCallback implements W3.l_2 {
    public final int value;
    public final PlayerActivity activity;

    public PlayerIntCallback(PlayerActivity activity, int value) {
        this.value = value;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // A null argument throws NullPointerException on unboxing, and a non-Integer throws
        // ClassCastException.
        int intValue = (Integer) obj;
        return PlayerActivity.onIntResult(value, this.activity, intValue);
    }
}
