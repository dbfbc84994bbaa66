package com.plugin.nativeplayer;

import app.tauri.plugin.Invoke;

/** Forwards billing results and failures to the plugin for the given invoke. */
public final class BillingListener implements L2.c_2, U0.g_2 {
    public final Invoke invoke;

    public BillingListener(Invoke invoke) {
        this.invoke = invoke;
    }

    /**
     * Results and failures both go to the same invoke captured at construction, through separate
     * plugin methods.
     */
    @Override
    public void b(com.android.billingclient.api.a_2 result, U0.j purchases) {
        NativePlayerPlugin.playProductsResult(invoke, result, purchases);
    }

    @Override
    public void i(Exception e) {
        NativePlayerPlugin.rejectIntegrityError(invoke, e);
    }
}
