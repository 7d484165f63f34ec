/*
 * Base activity of TauriActivity: an AndroidX ComponentActivity that relays its lifecycle to Rust
 * through WryLifecycleObserver and to the plugins through TauriLifecycleObserver.
 */
package io.brasarix.desktop;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public abstract class WryActivity extends ComponentActivity {
    /** Overridden by TauriActivity. */
    public boolean s() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        getLifecycle().addObserver(new TauriLifecycleObserver());
    }
}
