// Stand-in for the Tauri runtime's JSArray (not served): a JSON array handed to the web UI.
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
