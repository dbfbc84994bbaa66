// Stand-in for the Rust core's JNI entry points (not served): ipc records each message that the
// page posts and logs it under the Tauri log tag, cut to a log line's length.
package eu.pridemex.app;

import app.text.Truncator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Rust {

    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void ipc(String webViewId, long handle, String message) {
        messages.add("ipc " + webViewId + " handle=" + handle + " " + message);
        System.out.println(Logger.Companion.buildTag("Rust", "ipc") + " " + webViewId + " handle=" + handle + " " + Truncator.truncate(message));
    }
}
