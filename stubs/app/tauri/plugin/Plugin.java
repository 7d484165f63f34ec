/* Stand-in for the Tauri plugin base class, which is not available here: the app only reads it. */
package app.tauri.plugin;

public class Plugin {
}
