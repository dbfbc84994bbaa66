/*
 * Argument holder marked @InvokeArg so Tauri can fill it from an invoke's arguments, with a plain
 * getter and setter per field.
 */
package com.plugin.nativeplayer;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PreviewArgs {
    /**
     * Starts as an empty string; the other fields start at zero or false until set.
     */
    private String url = "";
    private int x;
    private int y;
    private int w;
    private int h;
    private boolean tv;
    private float dpr;

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        // A null url throws here at once, so the field is never null and getUrl never returns
        // null.
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }

    public final int getX() {
        return x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getW() {
        return w;
    }

    public final void setW(int w) {
        this.w = w;
    }

    public final int getH() {
        return h;
    }

    public final void setH(int h) {
        this.h = h;
    }

    public final boolean getTv() {
        return tv;
    }

    public final void setTv(boolean tv) {
        this.tv = tv;
    }

    public final float getDpr() {
        return dpr;
    }

    public final void setDpr(float dpr) {
        this.dpr = dpr;
    }
}
