package com.plugin.nativeplayer;

import android.widget.Button;

import kotlin.jvm.internal.Ref;

public final class PlayerActivity$showSkipIntro$focusR$1 implements Runnable {
    final Button $b;
    final Ref.IntRef $tries;
    final PlayerActivity this$0;

    public PlayerActivity$showSkipIntro$focusR$1(Button button, PlayerActivity playerActivity, Ref.IntRef tries) {
        this.$b = button;
        this.this$0 = playerActivity;
        this.$tries = tries;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Keeps retrying to focus the visible skip button while no menu is open
        if (this.$b.getVisibility() == 0 && !this.$b.hasFocus() && this.this$0.menu == null) {
            this.$b.bringToFront();
            this.$b.requestFocus();
            // The runnable reposts every 150 ms until tries reaches 15, focus sticks, the button
            // hides or a menu opens. Visibility 0 is View.VISIBLE.
            if (!this.$b.hasFocus() && ++this.$tries.element < 15) {
                this.this$0.ui.postDelayed(this, 150L);
            }
        }
    }
}
