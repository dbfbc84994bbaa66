/*
 * Callback that unboxes its Boolean argument and returns what NativePlayerPlugin.invokePlayRestore
 * gives for it, the stored invoke and the plugin.
 */
package com.plugin.nativeplayer;

import app.tauri.plugin.Invoke;

public final class ResultCallback implements W3.l_2 {
    public final Invoke invoke;
    public final NativePlayerPlugin plugin;

    public ResultCallback(NativePlayerPlugin plugin, Invoke invoke) {
        this.invoke = invoke;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object obj) {
        // A null argument throws NullPointerException here, and a non-Boolean throws
        // ClassCastException.
        boolean restored = (Boolean) obj;
        return NativePlayerPlugin.invokePlayRestore(invoke, plugin, restored);
    }
}
