/*
 * Activity base that ties the plugin state held in PluginManager to the activity. On creation, the
 * first instance to run while PluginManager.b is unset stores itself there and makes three
 * registerForActivityResult calls, keeping the last result in PluginManager.d; later instances skip this step. Every
 * lifecycle override calls the superclass first and then walks the registered plugin handles in
 * PluginManager.c.
 */
package io.brasarix.desktop;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

public abstract class TauriActivity
  extends WryActivity {

    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }

    @Override public final boolean s() {
        return false;
    }

    @Override public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            final Plugin plugin = handle.a;
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check makes setup run once: while another instance is stored in
        // PluginManager.b, a new activity leaves that instance and the earlier launchers in place.
        if (PluginManager.b != null) return;
        PluginManager.b = this;
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), PluginManager::onResult);
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), PluginManager::onResult);
        // Only the third call's result is kept; the first two results are discarded.
        PluginManager.d = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), PluginManager::onResult);
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        final PluginManager pluginManager = PluginManager.a;
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            handle.a.getClass();
        }
    }

    @Override public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            final Plugin plugin = handle.a;
        }
    }

    @Override public final void onRestart() {
        super.onRestart();
        final PluginManager pluginManager = PluginManager.a;
        for (final PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            handle.a.getClass();
        }
    }
}
