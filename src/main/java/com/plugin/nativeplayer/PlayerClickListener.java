/*
 * Click listener that carries only the activity and a mode number, and forwards each click to one
 * of five static PlayerActivity handlers.
 */
package com.plugin.nativeplayer;

import android.view.View;

public final class PlayerClickListener implements View.OnClickListener {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 3 each have their own handler; 4 and any value outside 0 to 3, negative ones
        // included, reach onViewClick4.
        switch (mode) {
            case 0:
                PlayerActivity.onViewClick0(activity, view);
                return;
            case 1:
                PlayerActivity.onViewClick1(activity, view);
                return;
            case 2:
                PlayerActivity.onViewClick2(activity, view);
                return;
            case 3:
                PlayerActivity.onViewClick3(activity, view);
                return;
            default:
                PlayerActivity.onViewClick4(activity, view);
        }
    }
}
