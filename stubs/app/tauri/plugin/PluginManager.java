/*
 * Stand-in for Tauri's plugin manager: a is the instance, b the activity that registered the
 * result launchers, c the registered plugin handles by name, d the last launcher kept.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.activity.result.ActivityResultLauncher;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static Object b;
    public static final Map<String, PluginHandle> c = new LinkedHashMap<>();
    public static ActivityResultLauncher<?> d;
    /** The last activity or permission result handed over by TauriActivity's launchers. */
    public static volatile Object lastResult;

    public static void onResult(Object result) {
        lastResult = result;
    }
}
