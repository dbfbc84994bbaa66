/*
 * Forwards a click, with the activity and button captured at construction, to one of two static
 * PlayerActivity handlers.
 */
package com.plugin.nativeplayer;

import android.view.View;
import android.widget.Button;

public final class PlayerButtonListener implements View.OnClickListener {
    public final int mode;
    public final PlayerActivity activity;
    public final Button button;

    public PlayerButtonListener(PlayerActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 selects the first handler; every other value selects the second.
        switch (this.mode) {
            case 0:
                PlayerActivity.onButtonClick0(this.activity, this.button, view);
                return;
            default:
                PlayerActivity.onButtonClick1(this.activity, this.button, view);
        }
    }
}
