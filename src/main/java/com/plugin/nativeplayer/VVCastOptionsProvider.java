package com.plugin.nativeplayer;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Supplies the Cast options used by this app.
 */
public final class VVCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A new options object on every call. Everything but the receiver (no extra namespaces,
        // stop the receiver when the session ends, resume saved sessions, the media defaults,
        // reconnection, a volume step of 0.05) is the library's own default.
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }
}
