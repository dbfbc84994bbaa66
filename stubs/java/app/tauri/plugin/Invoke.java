// Stand-in for the Tauri runtime's Invoke (not served): one call of a plugin command with its JSON
// arguments. parseArgs hands on to Jackson; resolve and reject hand the answer to whoever drives the
// plugin (in the app, the web UI's promise).
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {

    /** Receives the command's answer: the data it resolved with, or the reason it was rejected. */
    public interface Answer {
        void answer(boolean resolved, String data);
    }

    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String args;
    private final Answer answer;

    public Invoke(String args, Answer answer) {
        this.args = args;
        this.answer = answer;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(args, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("argomenti non validi: " + e.getMessage(), e);
        }
    }

    public void resolve() {
        answer.answer(true, "null");
    }

    public void resolve(JSObject data) {
        answer.answer(true, data.toString());
    }

    public void reject(String message) {
        answer.answer(false, message);
    }
}
