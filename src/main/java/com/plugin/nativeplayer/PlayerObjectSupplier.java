/*
 * Produces a value on demand by casting the stored object to the type its mode expects and passing
 * it, with the activity, to a static PlayerActivity method.
 */
package com.plugin.nativeplayer;

/** Supplies a value from either a nested supplier (mode 0) or a VLC engine. */
public final class PlayerObjectSupplier implements W3.a_2 {
    public final int mode;
    public final PlayerActivity activity;
    public final Object value;

    public PlayerObjectSupplier(PlayerActivity activity, Object value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final Object a() {
        // Mode 0 needs a W3.a_2 in value and any other mode a VlcEngine; a mismatch throws
        // ClassCastException when a() runs, not at construction.
        switch (mode) {
            case 0:
                W3.a_2 defaultText = (W3.a_2) value;
                return PlayerActivity.invokeSupplier(activity, defaultText);
            default:
                PlayerActivity.VlcEngine engine = (PlayerActivity.VlcEngine) value;
                return PlayerActivity.VlcEngine.provideValue(activity, engine);
        }
    }
}
