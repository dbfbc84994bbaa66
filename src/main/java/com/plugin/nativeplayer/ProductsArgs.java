/*
 * Invoke argument holding a list of product ids, starting as Kotlin's shared, read-only empty
 * list.
 */
package com.plugin.nativeplayer;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

import java.util.List;

@InvokeArg
public final class ProductsArgs {
    private List<String> productIds = CollectionsKt.emptyList();

    public final List<String> getProductIds() {
        return productIds;
    }

    public final void setProductIds(List<String> productIds) {
        // Null throws at once; a non-null list is kept as the same instance, not copied, so later
        // changes the caller makes to it show through.
        Intrinsics.checkNotNullParameter(productIds, "<set-?>");
        this.productIds = productIds;
    }
}
