// Stand-in for the Tauri runtime's Plugin (not served): the base of a plugin. trigger hands each event
// to whoever drives the plugin (in the app, the web UI's listeners).
package app.tauri.plugin;

import android.app.Activity;

public abstract class Plugin {

    /** Receives each event that the plugin triggers. */
    public interface Listener {
        void event(String name, JSObject data);
    }

    public Listener listener = (name, data) -> {};

    public Plugin(Activity activity) {
    }

    public void trigger(String event, JSObject data) {
        listener.event(event, data);
    }
}
