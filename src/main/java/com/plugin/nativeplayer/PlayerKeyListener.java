/*
 * Key listener that casts its stored callback according to mode and delegates each key event to
 * the matching static PlayerActivity handler, returning that handler's answer.
 */
package com.plugin.nativeplayer;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/** Key listener whose callback is a TextView (mode 0), a View (mode 1) or the activity. */
public final class PlayerKeyListener implements View.OnKeyListener {
    public final int mode;
    public final KeyEvent.Callback callback;

    public PlayerKeyListener(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // The cast must match the mode, so a callback of another type throws ClassCastException on
        // the first key event; the returned boolean tells Android whether the event was consumed.
        switch (mode) {
            case 0:
                return PlayerActivity.onTextViewKey((TextView) callback, view, keyCode, event);
            case 1:
                return PlayerActivity.onViewKey((View) callback, view, keyCode, event);
            default:
                return PlayerActivity.onActivityKey((PlayerActivity) callback, view, keyCode, event);
        }
    }
}
