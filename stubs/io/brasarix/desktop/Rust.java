/*
 * Stand-in for the app's native library, which is not available here: each entry logs its call,
 * and startDaemon starts the daemon stand-in (daemon.BridgeDaemon) in-process on 127.0.0.1:15282.
 */
package io.brasarix.desktop;

import android.util.Log;

public final class Rust {
    private static void log(String call) {
        Log.i("BrasarixRust", call);
    }

    public static void ipc(int webViewId, long handle, String message) {
        log("ipc " + webViewId + " " + handle + " " + message);
    }

    public static void create() { log("create"); }
    public static void wryCreate() { log("wryCreate"); }
    public static void resume() { log("resume"); }
    public static void pause() { log("pause"); }
    public static void start() { log("start"); }
    public static void stop() { log("stop"); }

    /** Entry of the daemon: runs the stand-in with its files under home. */
    public static void startDaemon(String home) {
        log("startDaemon " + home);
        try {
            daemon.BridgeDaemon.start(home);
        } catch (java.io.IOException e) {
            Log.w("BrasarixRust", "daemon failed to start: " + e.getMessage());
        }
    }
}
