// Stand-in for the Rust core's JNI entry points (not served): ipc records and prints each message
// that the page posts.
package eu.pridemex.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Rust {

    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void ipc(String webViewId, long handle, String message) {
        String line = "ipc " + webViewId + " handle=" + handle + " " + message;
        messages.add(line);
        System.out.println(line);
    }
}
