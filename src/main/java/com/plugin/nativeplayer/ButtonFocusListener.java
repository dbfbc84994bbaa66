/*
 * Routes focus changes of a view to one of two static PlayerActivity handlers, passing along the
 * button and gradient drawable fixed at construction together with the view and its new focus
 * state.
 */
package com.plugin.nativeplayer;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

public final class ButtonFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Button button;
    public final GradientDrawable drawable;

    public ButtonFocusListener(Button button, GradientDrawable drawable, int mode) {
        this.mode = mode;
        this.button = button;
        this.drawable = drawable;
    }

    @Override
    public final void onFocusChange(View view, boolean isFocused) {
        // Mode 0 picks the first handler; every other value, including 1 or a negative number,
        // falls through to the second.
        switch (mode) {
            case 0:
                PlayerActivity.onButtonFocusChange0(button, drawable, view, isFocused);
                return;
            default:
                PlayerActivity.onButtonFocusChange1(button, drawable, view, isFocused);
        }
    }
}
