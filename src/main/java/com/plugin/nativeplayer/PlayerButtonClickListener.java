/*
 * Click listener that forwards to one of three static PlayerActivity handlers, passing the
 * activity, button and W3.a_2 value captured at construction together with the clicked view.
 */
package com.plugin.nativeplayer;

import android.view.View;
import android.widget.Button;

public final class PlayerButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final PlayerActivity activity;
    public final Button button;
    public final W3.a_2 supplier;

    public PlayerButtonClickListener(PlayerActivity activity, Button button, W3.a_2 supplier, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
        this.supplier = supplier;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 and 1 map to their own handlers; any other value, 2 or otherwise, goes to the
        // third.
        switch (mode) {
            case 0:
                PlayerActivity.onSupplierButtonClick0(this.activity, this.button, this.supplier, view);
                return;
            case 1:
                PlayerActivity.onSupplierButtonClick1(this.activity, this.button, this.supplier, view);
                return;
            default:
                PlayerActivity.onSupplierButtonClick2(this.activity, this.button, this.supplier, view);
        }
    }
}
