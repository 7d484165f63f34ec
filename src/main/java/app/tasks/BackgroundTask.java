/*
 * Started by StartupTask kind 1: waits until the daemon answers on its page, then runs the page
 * load (tryLoad) and the ready step (StartupTask of the given kind) on the WebView's thread.
 */
package app.tasks;

import android.util.Log;
import android.webkit.WebView;

import io.brasarix.desktop.ClipboardBridge;
import io.brasarix.desktop.MainActivity;
import io.brasarix.desktop.StartupTask;

public final class BackgroundTask implements Runnable {
    private final MainActivity activity;
    private final WebView view;
    private final Runnable tryLoad;
    private final int kind;

    public BackgroundTask(MainActivity activity, WebView view, Runnable tryLoad, int kind) {
        this.activity = activity;
        this.view = view;
        this.tryLoad = tryLoad;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Up to 30 tries, one every 500 ms; the load runs either way and retries on its own.
        for (int attempt = 0; attempt < 30; attempt++) {
            try {
                // Any answer, even a non-200 one that gives null, means the daemon is up.
                ClipboardBridge.INSTANCE.getJson(ClipboardBridge.DAEMON + "/", activity);
                Log.i("BrasarixMobile", "daemon page answered");
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
        view.post(tryLoad);
        view.post(new StartupTask(activity, kind));
    }
}
