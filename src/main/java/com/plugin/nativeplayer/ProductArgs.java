package com.plugin.nativeplayer;

import X3.i_2;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ProductArgs {
    /**
     * Starts as an empty string, not null, until setProductId runs.
     */
    private String productId = "";

    public final String getProductId() {
        return productId;
    }

    public final void setProductId(String productId) {
        i_2.e(productId, "<set-?>");
        this.productId = productId;
    }
}
