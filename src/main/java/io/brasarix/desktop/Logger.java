/*
 * Builds a user-agent string. With no parts it returns "Tauri"; otherwise the parts are joined
 * with slashes, so ("a","b") gives "Tauri/a/b".
 */
package io.brasarix.desktop;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String userAgent(String... ext) {
            if (ext.length == 0) {
                return "Tauri";
            }
            String join = TextUtils.join("/", ext);
            return "Tauri/" + join;
        }
    }
}
