/*
 * Runnable that, when run, calls one of two static NativePlayerPlugin methods with the stored
 * plugin.
 */
package com.plugin.nativeplayer;

public final class PluginTask implements Runnable {
    public final int mode;
    public final NativePlayerPlugin plugin;

    public PluginTask(NativePlayerPlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Mode 0 calls runPreviewStop; any other value calls runExitApp.
        switch (mode) {
            case 0:
                NativePlayerPlugin.runPreviewStop(plugin);
                return;
            default:
                NativePlayerPlugin.runExitApp(plugin);
        }
    }
}
