/*
 * Runnable that keeps a plugin, install arguments and an invoke, and hands all three to a static
 * NativePlayerPlugin method only when it is run, so the call can be deferred.
 */
package com.plugin.nativeplayer;

import app.tauri.plugin.Invoke;

/** Runs one of the plugin's install handlers, chosen by mode. */
public final class DelayedInstallTask implements Runnable {
    public final int mode;
    public final NativePlayerPlugin plugin;
    public final InstallArgs args;
    public final Invoke invoke;

    public DelayedInstallTask(NativePlayerPlugin plugin, InstallArgs args, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.args = args;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        // Only mode 0 runs the update handler; any other mode value opens the downloader instead.
        switch (mode) {
            case 0:
                NativePlayerPlugin.runInstallUpdate(plugin, args, invoke);
                return;
            default:
                NativePlayerPlugin.runOpenDownloader(plugin, args, invoke);
        }
    }
}
