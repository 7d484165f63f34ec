/* Stand-in for Tauri's plugin handle: holds the plugin in field plugin, as TauriActivity reads it. */
package app.tauri.plugin;

public class PluginHandle {
    public Plugin plugin;
}
