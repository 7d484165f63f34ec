/*
 * Runnable whose kind selects one of four startup jobs: 0 polls the daemon's sync state in a loop,
 * 1 builds and attaches the WebView, 2 reports the WebView as ready, and any other value performs
 * an initial DaemonService start. Kinds 0, 1 and 2 cast the context to MainActivity and throw
 * ClassCastException for any other context. The jobs share state through static fields on
 * DaemonService such as pollingActive, pollerRunning, lastSyncEnabled and startPending.
 */
package io.brasarix.desktop;

import app.tasks.BackgroundTask;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;

import kotlin.jvm.internal.Ref;

public final class StartupTask implements Runnable {
    public final int kind;
    public final Context context;

    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // polls the daemon's sync state and starts or stops the service to match
                MainActivity activity = (MainActivity) this.context;
                try {
                    // Runs until pollingActive is cleared elsewhere or an exception ends it,
                    // checking about once a second.
                    while (DaemonService.pollingActive) {
                        Context applicationContext = activity.getApplicationContext();
                        Boolean syncState = DaemonService.Companion.querySyncEnabled(applicationContext);
                        // A null answer leaves lastSyncEnabled as it was, so no start or stop
                        // happens for that poll.
                        if (syncState != null) {
                            boolean enabled = syncState;
                            boolean wasEnabled = DaemonService.lastSyncEnabled;
                            DaemonService.lastSyncEnabled = enabled;
                            // Action is taken only on a change: false to true starts the service
                            // and true to false stops it, while repeated equal answers do nothing.
                            if (enabled && !wasEnabled) {
                                DaemonService.Companion.start(activity.getApplicationContext());
                            } else if (!enabled && wasEnabled) {
                                Context appContext = activity.getApplicationContext();
                                DaemonService.running = false;
                                Log.i("BrasarixMobile", "DaemonService stopping: daemon sync paused");
                                appContext.stopService(new Intent(appContext, DaemonService.class));
                            }
                        }
                        Thread.sleep(1000L);
                    }
                } catch (Throwable t) {
                    Log.w("BrasarixMobile", "DaemonService sync-state poll failed: " + t.getMessage());
                } finally {
                    // pollerRunning is cleared however the loop ends, so it is false once this
                    // task returns.
                    DaemonService.pollerRunning = false;
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.context;
                Log.i("BrasarixMobile", "attaching WebView");
                WebView.setWebContentsDebuggingEnabled(false);
                WebView view = new WebView(activity);
                activity.webView = view;
                // #0a0a0a when the night mode bits are set, white otherwise
                view.setBackgroundColor((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? -16119286 : Color.WHITE);
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setDomStorageEnabled(true);
                view.getSettings().setSupportMultipleWindows(true);
                view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                Object systemService = activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // manager is null when the service is not a ClipboardManager, and the bridge is
                // built with it either way.
                ClipboardManager manager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                Context applicationContext = activity.getApplicationContext();
                // Page scripts reach the bridge under the name BrasarixAndroidClipboard.
                view.addJavascriptInterface(new AndroidClipboardJsBridge(applicationContext, manager), "BrasarixAndroidClipboard");
                activity.setContentView(view);
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                // loadRef and the two flags are shared by tryLoad and the WebViewClient below, so
                // both are built from the same objects before any page loads.
                Ref.IntRef loadRef = new Ref.IntRef();
                Ref.BooleanRef readyFlag = new Ref.BooleanRef();
                Ref.BooleanRef loadFlag = new Ref.BooleanRef();
                TryLoadRunnable tryLoad = new TryLoadRunnable(loadRef, loadFlag, view);
                view.setWebViewClient(new AttachWebViewClient(loadFlag, readyFlag, activity, activity, loadRef, tryLoad));
                view.setWebChromeClient(new AttachWebChromeClient(activity));
                // A local placeholder page with a spinner is shown first; its dark-scheme
                // background matches the view background chosen above.
                view.loadDataWithBaseURL(null,
                        "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n<style>html,body{margin:0;height:100%;background:#fff;color:#555;font:15px -apple-system,Roboto,sans-serif;display:flex;align-items:center;justify-content:center}@media (prefers-color-scheme:dark){html,body{background:#0a0a0a;color:#9aa4b2}}\n.s{width:22px;height:22px;border:2px solid #2a3542;border-top-color:#22c55e;border-radius:50%;animation:r .9s linear infinite;margin-right:10px}@keyframes r{to{transform:rotate(360deg)}}</style></head>\n<body><div class=\"s\"></div>Starting Brasarix\u2026</body></html>",
                        "text/html", "utf-8", null);
                // tryLoad is passed to a BackgroundTask started on a new thread, so run returns
                // without waiting for that work.
                BackgroundTask task = new BackgroundTask(activity, view, tryLoad, 2);
                new Thread(task).start();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.context;
                MainActivity.onWebViewReady(activity);
                return;
            }
            default: {
                Context context = this.context;
                // The outer try covers the start itself, and the inner one lets a failed query
                // fall back to the last known state instead of skipping the start.
                try {
                    try {
                        Boolean syncState = DaemonService.Companion.querySyncEnabled(context);
                        // A null answer keeps the previous lastSyncEnabled.
                        DaemonService.lastSyncEnabled = syncState != null ? syncState.booleanValue() : DaemonService.lastSyncEnabled;
                    } catch (Throwable t) {
                        Log.i("BrasarixMobile",
                                "DaemonService: daemon not answering yet (" + t.getClass().getSimpleName()
                                + "); starting on the last known sync state (" + DaemonService.lastSyncEnabled + ")");
                    }
                    DaemonService.Companion.start(context);
                } catch (Throwable t) {
                    Log.w("BrasarixMobile", "DaemonService start failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                } finally {
                    // startPending is reset on every path, including a failed start.
                    DaemonService.startPending.set(false);
                }
                return;
            }
        }
    }
}
