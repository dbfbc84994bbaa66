package com.plugin.nativeplayer;

/** Non-instantiable class without members. */
public final class Resources2 {
    /**
     * Being private, this cannot be called from outside, and nothing here calls it.
     */
    private Resources2() {}
}
