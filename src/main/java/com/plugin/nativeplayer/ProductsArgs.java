package com.plugin.nativeplayer;

import L3.s_2;

import X3.i_2;

import app.tauri.annotation.InvokeArg;

import java.util.List;

@InvokeArg
public final class ProductsArgs {
    private List<String> productIds = s_2.f;

    public final List<String> getProductIds() {
        return productIds;
    }

    /**
     * The list is stored as given, so later changes by the caller show through getProductIds.
     */
    public final void setProductIds(List<String> productIds) {
        i_2.e(productIds, "<set-?>");
        this.productIds = productIds;
    }
}
