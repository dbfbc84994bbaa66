/*
 * Runnable that passes the activity and a long captured at construction to one of two static
 * PlayerActivity methods when run.
 */
package com.plugin.nativeplayer;

public final class PlayerTimeTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final long time;

    public PlayerTimeTask(PlayerActivity activity, long time, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.time = time;
    }

    @Override
    public final void run() {
        // Mode 0 calls runTimeTask0; every other mode calls runTimeTask1.
        switch (mode) {
            case 0:
                PlayerActivity.runTimeTask0(activity, time);
                return;
            default:
                PlayerActivity.runTimeTask1(activity, time);
        }
    }
}
