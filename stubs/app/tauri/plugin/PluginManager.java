/*
 * Stand-in for Tauri's plugin manager: INSTANCE is the instance, activity the activity that
 * registered the result launchers, plugins the registered plugin handles by name, and
 * startActivityForResultLauncher the last launcher kept.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.activity.result.ActivityResultLauncher;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    public static Object activity;
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    public static ActivityResultLauncher<?> startActivityForResultLauncher;
    /** The last activity or permission result handed over by TauriActivity's launchers. */
    public static volatile Object lastResult;

    public static void onResult(Object result) {
        lastResult = result;
    }
}
