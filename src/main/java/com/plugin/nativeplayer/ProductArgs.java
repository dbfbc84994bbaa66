/*
 * Invoke argument holding one product id, which starts as an empty string.
 */
package com.plugin.nativeplayer;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ProductArgs {
    private String productId = "";

    public final String getProductId() {
        return productId;
    }

    public final void setProductId(String productId) {
        // Null is rejected here at once, so getProductId never returns null.
        Intrinsics.checkNotNullParameter(productId, "<set-?>");
        this.productId = productId;
    }
}
