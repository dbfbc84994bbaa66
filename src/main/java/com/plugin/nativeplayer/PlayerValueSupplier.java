/*
 * Produces one of thirty activity values on request: the index fixed at construction picks which
 * static PlayerActivity initLazy method a() calls, and that method's result is returned as an
 * Object. The class stores no result, so each call to a() reaches the activity method again.
 */
package com.plugin.nativeplayer;

/** Lazily supplies one of the activity's values, chosen by index. */
public final class PlayerValueSupplier implements W3.a_2 {
    /**
     * Meant to lie in 0 to 29, but nothing here rejects values outside that range.
     */
    public final int index;
    public final PlayerActivity activity;

    public PlayerValueSupplier(PlayerActivity activity, int i) {
        this.index = i;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        // Indexes 0 to 28 each map to the method with the same number; for example, index 7 calls
        // initLazy7.
        switch (index) {
            case 0:
                return PlayerActivity.initLazy0(activity);
            case 1:
                return PlayerActivity.initLazy1(activity);
            case 2:
                return PlayerActivity.initLazy2(activity);
            case 3:
                return PlayerActivity.initLazy3(activity);
            case 4:
                return PlayerActivity.initLazy4(activity);
            case 5:
                return PlayerActivity.initLazy5(activity);
            case 6:
                return PlayerActivity.initLazy6(activity);
            case 7:
                return PlayerActivity.initLazy7(activity);
            case 8:
                return PlayerActivity.initLazy8(activity);
            case 9:
                return PlayerActivity.initLazy9(activity);
            case 10:
                return PlayerActivity.initLazy10(activity);
            case 11:
                return PlayerActivity.initLazy11(activity);
            case 12:
                return PlayerActivity.initLazy12(activity);
            case 13:
                return PlayerActivity.initLazy13(activity);
            case 14:
                return PlayerActivity.initLazy14(activity);
            case 15:
                return PlayerActivity.initLazy15(activity);
            case 16:
                return PlayerActivity.initLazy16(activity);
            case 17:
                return PlayerActivity.initLazy17(activity);
            case 18:
                return PlayerActivity.initLazy18(activity);
            case 19:
                return PlayerActivity.initLazy19(activity);
            case 20:
                return PlayerActivity.initLazy20(activity);
            case 21:
                return PlayerActivity.initLazy21(activity);
            case 22:
                return PlayerActivity.initLazy22(activity);
            case 23:
                return PlayerActivity.initLazy23(activity);
            case 24:
                return PlayerActivity.initLazy24(activity);
            case 25:
                return PlayerActivity.initLazy25(activity);
            case 26:
                return PlayerActivity.initLazy26(activity);
            case 27:
                return PlayerActivity.initLazy27(activity);
            case 28:
                return PlayerActivity.initLazy28(activity);
            // Index 29 lands here, and so does any out-of-range index such as 30 or -1, which
            // silently yields the initLazy29 value; adding another value means adding a case
            // before this default.
            default:
                return PlayerActivity.initLazy29(activity);
        }
    }
}
