/*
 * Runnable that passes the stored plugin and preview arguments to one of two static
 * NativePlayerPlugin methods when run.
 */
package com.plugin.nativeplayer;

public final class PreviewTask implements Runnable {
    public final int mode;
    public final NativePlayerPlugin plugin;
    public final PreviewArgs previewArgs;

    public PreviewTask(NativePlayerPlugin plugin, PreviewArgs previewArgs, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.previewArgs = previewArgs;
    }

    @Override
    public final void run() {
        // Mode 0 calls runPreviewPlay; any other mode calls runPreviewFrame with the same
        // arguments.
        switch (mode) {
            case 0:
                NativePlayerPlugin.runPreviewPlay(plugin, previewArgs);
                return;
            default:
                NativePlayerPlugin.runPreviewFrame(plugin, previewArgs);
        }
    }
}
