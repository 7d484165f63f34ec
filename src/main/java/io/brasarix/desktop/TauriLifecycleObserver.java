/*
 * Lifecycle observer with three owner callbacks, a, d and f; each one walks the plugin handles
 * held in PluginManager.c and reads each handle's plugin. Its constructor takes no arguments, and
 * it keeps no state of its own.
 */
package io.brasarix.desktop;

import androidx.lifecycle.d_2;
import androidx.lifecycle.s_2;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

public final class TauriLifecycleObserver
  implements d_2 {

    public TauriLifecycleObserver() {
    }

    @Override
    public final void a(final s_2 owner) {
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            final Plugin plugin = handle.a;
        }
    }

    @Override
    public final void d(final s_2 owner) {
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            final Plugin plugin = handle.a;
        }
    }

    @Override
    public final void f(final s_2 owner) {
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            final Plugin plugin = handle.a;
        }
    }

}
