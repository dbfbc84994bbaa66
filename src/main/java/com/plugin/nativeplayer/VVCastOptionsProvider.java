package com.plugin.nativeplayer;

import X3.i_2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the Cast options used by this app.
 */
public final class VVCastOptionsProvider implements l2.e_2 {

    @Override
    public l2.b_2 getCastOptions(Context context) {
        i_2.e(context, "context");
        // list and extraList are new empty lists on every call, so no two returned option objects
        // share them.
        ArrayList list = new ArrayList<>();
        k2.g_2 options = new k2.g_2();
        ArrayList extraList = new ArrayList<>();
        // The library's static defaults must be present before they are passed on.
        m2.a_2 xDefault = l2.b_2.x;
        if (xDefault == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        l2.M_2 vDefault = l2.b_2.v;
        if (vDefault == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        l2.O_2 wDefault = l2.b_2.w;
        if (wDefault == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        // The constructor arguments are positional, so moving one, especially among the booleans,
        // changes which option it sets. The long decimal is the float 0.05f widened to double.
        return new l2.b_2(
                "CC1AD845",
                list,
                true,
                options,
                true,
                xDefault,
                true,
                0.05000000074505806,
                false,
                false,
                false,
                extraList,
                true,
                false,
                vDefault,
                wDefault);
    }

    @Override
    public List<l2.j> getAdditionalSessionProviders(Context context) {
        i_2.e(context, "context");
        return null;
    }
}
