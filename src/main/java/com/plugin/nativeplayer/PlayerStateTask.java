/*
 * Runnable that holds only the activity and a mode number and, when run, calls one of seven static
 * PlayerActivity task methods.
 */
package com.plugin.nativeplayer;

public final class PlayerStateTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerStateTask(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0 to 5 map one to one onto runTask0 to runTask5; 6 and every other value run
        // runTask6, so a new task needs its own case before the default.
        switch (mode) {
            case 0:
                PlayerActivity.runTask0(activity);
                return;
            case 1:
                PlayerActivity.runTask1(activity);
                return;
            case 2:
                PlayerActivity.runTask2(activity);
                return;
            case 3:
                PlayerActivity.runTask3(activity);
                return;
            case 4:
                PlayerActivity.runTask4(activity);
                return;
            case 5:
                PlayerActivity.runTask5(activity);
                return;
            default:
                PlayerActivity.runTask6(activity);
        }
    }
}
