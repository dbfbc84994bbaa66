package com.plugin.nativeplayer;

import android.view.View;
import android.widget.Button;

import kotlin.jvm.internal.Ref;

public final class SkipIntroFocus implements Runnable {
    final Button button;
    final Ref.IntRef tries;
    final PlayerActivity activity;

    public SkipIntroFocus(Button button, PlayerActivity playerActivity, Ref.IntRef tries) {
        this.button = button;
        this.activity = playerActivity;
        this.tries = tries;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Keeps retrying to focus the visible skip button while no menu is open
        if (this.button.getVisibility() == View.VISIBLE && !this.button.hasFocus() && this.activity.menu == null) {
            this.button.bringToFront();
            this.button.requestFocus();
            // The runnable reposts every 150 ms until tries reaches 15, focus sticks, the button
            // hides or a menu opens.
            if (!this.button.hasFocus() && ++this.tries.element < 15) {
                this.activity.ui.postDelayed(this, 150L);
            }
        }
    }
}
