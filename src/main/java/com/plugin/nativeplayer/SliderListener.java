/*
 * Passes user-made SeekBar progress changes to a callback and then notifies the activity through
 * poke; touch start and stop are ignored.
 */
package com.plugin.nativeplayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.widget.SeekBar;

public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
    final Function1<? super Integer, Unit> onChange;
    final PlayerActivity activity;

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public SliderListener(Function1<? super Integer, Unit> onChange, PlayerActivity playerActivity) {
        this.onChange = onChange;
        this.activity = playerActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and triggers neither call; onChange
        // runs before poke.
        if (fromUser) {
            this.onChange.invoke(progress);
            this.activity.poke();
        }
    }
}
