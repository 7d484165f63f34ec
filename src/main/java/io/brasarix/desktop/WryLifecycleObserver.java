/*
 * Relays each lifecycle callback to static entry points on Rust through the shared INSTANCE;
 * onCreate calls create and then wryCreate, and each other callback makes exactly one call.
 */
package io.brasarix.desktop;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {

    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onCreate(LifecycleOwner owner) {
        Rust.create();
        Rust.wryCreate();
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        Rust.resume();
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Rust.pause();
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        Rust.start();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Rust.stop();
    }
}
