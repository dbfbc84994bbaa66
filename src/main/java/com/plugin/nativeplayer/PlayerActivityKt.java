/*
 * Holds three private static int constants: AMBER, MATCH and WRAP.
 */
package com.plugin.nativeplayer;

public final class PlayerActivityKt {
    private static final int AMBER = -680437;
    private static final int MATCH = -1;
    private static final int WRAP = -2;
}
