/*
 * Started by StartupTask kind 1: waits until the daemon answers on its page, then runs the page
 * load (tryLoad) and the ready step (StartupTask of the given kind) on the WebView's thread.
 */
package app.tasks;

import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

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
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:15282/").openConnection();
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                int code = conn.getResponseCode();
                conn.disconnect();
                Log.i("BrasarixMobile", "daemon page answered HTTP " + code);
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
