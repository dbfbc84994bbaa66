/*
 * Callback that receives a boxed boolean and hands it, with the stored invoke, plugin and product
 * arguments, to the plugin's purchase or products bridge, returning the bridge's result.
 */
package com.plugin.nativeplayer;

import app.tauri.plugin.Invoke;

/** Boolean callback for single-product (mode 1) or multi-product (mode 0) requests. */
public final class PurchaseCallback implements W3.l_2 {
    public final int mode;
    public final Invoke invoke;
    public final NativePlayerPlugin plugin;
    /**
     * Typed as Object because it holds either a ProductArgs or a ProductsArgs; the mode each
     * constructor sets tells which.
     */
    public final Object args;

    public PurchaseCallback(Invoke invoke, NativePlayerPlugin plugin, ProductArgs args) {
        this.mode = 1;
        this.invoke = invoke;
        this.plugin = plugin;
        this.args = args;
    }

    public PurchaseCallback(Invoke invoke, ProductsArgs args, NativePlayerPlugin plugin) {
        this.mode = 0;
        this.invoke = invoke;
        this.args = args;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object obj) {
        // Each branch casts args back to the type its constructor stored, so those casts hold; obj
        // must be a non-null Boolean, else unboxing throws NullPointerException or the cast throws
        // ClassCastException.
        switch (mode) {
            case 0:
                {
                    ProductsArgs args = (ProductsArgs) this.args;
                    boolean isPurchased = (Boolean) obj;
                    return NativePlayerPlugin.playProductsBridge(invoke, args, plugin, isPurchased);
                }
            default:
                {
                    ProductArgs args = (ProductArgs) this.args;
                    boolean isPurchased = (Boolean) obj;
                    return NativePlayerPlugin.playPurchaseBridge(invoke, plugin, args, isPurchased);
                }
        }
    }
}
