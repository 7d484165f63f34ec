/*
 * Lifecycle observer with three owner callbacks, onResume, onPause and onStop; each one walks the
 * plugin handles held in PluginManager.plugins and reads each handle's plugin. Its constructor takes
 * no arguments, and it keeps no state of its own.
 */
package io.brasarix.desktop;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

public final class TauriLifecycleObserver
  implements DefaultLifecycleObserver {

    public TauriLifecycleObserver() {
    }

    @Override
    public final void onResume(final LifecycleOwner owner) {
        for (final PluginHandle handle : PluginManager.plugins.values()) {
            final Plugin plugin = handle.plugin;
        }
    }

    @Override
    public final void onPause(final LifecycleOwner owner) {
        for (final PluginHandle handle : PluginManager.plugins.values()) {
            final Plugin plugin = handle.plugin;
        }
    }

    @Override
    public final void onStop(final LifecycleOwner owner) {
        for (final PluginHandle handle : PluginManager.plugins.values()) {
            final Plugin plugin = handle.plugin;
        }
    }

}
