/*
 * Static one-line wrappers over Android framework calls for notification channels, receiver
 * registration, bitmap decode options, canvas clipping and picture-in-picture; the class holds no
 * state and each method only forwards its arguments. Most of the wrapped APIs first appeared in
 * Android 8.0 (API 26), so calling those wrappers on older devices fails at runtime.
 */
package com.plugin.nativeplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.RectF;
import android.os.Handler;

/** Small wrappers around Android platform APIs. */
public final class PlatformApi {

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler handler, int flags) {
        // A null permission means broadcasters need no permission to reach the receiver; onReceive
        // runs on the given handler's thread, and flags carry options such as whether the receiver
        // is exported.
        context.registerReceiver(receiver, filter, null, handler, flags);
    }

    public static void noOp() {
    }

    public static void setColorMode(Configuration config, int mode) {
        config.colorMode = mode;
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options opts) {
        // Null lets the decoder choose the colour space rather than forcing one.
        opts.inPreferredColorSpace = null;
    }

    public static void setPreferredColorSpace(BitmapFactory.Options opts, ColorSpace space) {
        opts.inPreferredColorSpace = space;
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        // Uses the same channel id that getAvailabilityChannel looks up, so the two literals must
        // stay equal.
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createEpisodeChannel() {
        // Id and user-visible name are fixed literals; default importance makes a sound but does
        // not peek on screen.
        return new NotificationChannel("vv-puntate", "Nuove puntate", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createCastMediaChannel(String name) {
        // Low importance shows the notification without sound.
        return new NotificationChannel("cast_media_notification", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static android.app.RemoteAction newRemoteAction(android.graphics.drawable.Icon icon, String title, String desc, android.app.PendingIntent intent) {
        return new android.app.RemoteAction(icon, title, desc, intent);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void enterPipMode(PlayerActivity activity, PictureInPictureParams params) {
        // The boolean saying whether picture-in-picture was entered is dropped.
        activity.enterPictureInPictureMode(params);
    }

    public static void clearOutColorSpace(BitmapFactory.Options opts) {
        // outColorSpace and outConfig are outputs a decode fills in; clearing them drops what an
        // earlier decode left behind.
        opts.outColorSpace = null;
    }

    public static void clearOutConfig(BitmapFactory.Options opts) {
        opts.outConfig = null;
    }
}
