package com.plugin.nativeplayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.widget.SeekBar;

public final class PlayerActivity$vSlider$2 implements SeekBar.OnSeekBarChangeListener {
    final Function1<Integer, Unit> $onChange;
    final PlayerActivity this$0;

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public PlayerActivity$vSlider$2(Function1<? super Integer, Unit> onChange, PlayerActivity playerActivity) {
        this.$onChange = (Function1<Integer, Unit>) onChange;
        this.this$0 = playerActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user reach onChange and poke. setProgress from code reports fromUser
        // false, so syncing the bar from code does not echo back.
        if (fromUser) {
            this.$onChange.invoke(Integer.valueOf(progress));
            this.this$0.poke();
        }
    }
}
