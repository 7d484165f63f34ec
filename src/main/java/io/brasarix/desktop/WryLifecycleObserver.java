/*
 * Relays each lifecycle callback to static entry points on Rust through the shared INSTANCE; b
 * calls create and then wryCreate, and each other callback makes exactly one call.
 */
package io.brasarix.desktop;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {

    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void b(LifecycleOwner owner) {
        Rust.create();
        Rust.wryCreate();
    }

    @Override
    public final void a(LifecycleOwner owner) {
        Rust.resume();
    }

    @Override
    public final void d(LifecycleOwner owner) {
        Rust.pause();
    }

    @Override
    public final void e(LifecycleOwner owner) {
        Rust.start();
    }

    @Override
    public final void f(LifecycleOwner owner) {
        Rust.stop();
    }
}
