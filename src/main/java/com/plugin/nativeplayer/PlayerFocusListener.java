/*
 * Forwards every focus change to a single static PlayerActivity handler, passing the boolean flag
 * fixed at construction as its first argument.
 */
package com.plugin.nativeplayer;

import android.view.View;

public final class PlayerFocusListener implements View.OnFocusChangeListener {
    public final boolean flag;
    public final PlayerActivity activity;

    public PlayerFocusListener(PlayerActivity activity, boolean flag) {
        this.flag = flag;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean isFocused) {
        PlayerActivity.onFlagFocusChange(flag, activity, view, isFocused);
    }
}
