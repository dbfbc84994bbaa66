/*
 * Runnable carrying the activity and a string, both handed on run to one of two static
 * PlayerActivity methods.
 */
package com.plugin.nativeplayer;

public final class PlayerStringTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final String text;

    public PlayerStringTask(PlayerActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Mode 0 runs runTextTask0 and any other value runs runTextTask1; the text is passed as
        // given, null included.
        switch (mode) {
            case 0:
                PlayerActivity.runTextTask0(activity, text);
                return;
            default:
                PlayerActivity.runTextTask1(activity, text);
        }
    }
}
