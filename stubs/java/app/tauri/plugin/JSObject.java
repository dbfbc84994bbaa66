// Stand-in for the Tauri runtime's JSObject (not served): a JSON object handed to the web UI.
package app.tauri.plugin;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
