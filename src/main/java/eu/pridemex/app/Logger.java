package eu.pridemex.app;

import android.text.TextUtils;

public final class Logger {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * Builds a log tag from a given list of strings by joining them
         * together using a forward slash as separator. The resulting tag is prefixed with "Tauri".
         *
         * If no arguments are provided, returns "Tauri" (without any forward slash or other tags).
         *
         * @param tags a list of optional tags to be joined together.
         * @return a string containing the log tag.
         */
        public static String buildTag(String... tags) {
            // With no tags the result is plain "Tauri", with no trailing slash.
            if (tags.length == 0) {
                return "Tauri";
            }
            // For example, buildTag("Ipc", "x") returns "Tauri/Ipc/x".
            return "Tauri/" + TextUtils.join("/", tags);
        }
    }
}
