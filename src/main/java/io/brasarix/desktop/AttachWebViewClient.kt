/*
 * Runs the load-and-retry loop for the app page together with TryLoadRunnable. Both share Ref
 * cells created in MainActivity.onResume, and every finished load also re-applies the page set-up
 * scripts.
 */
package io.brasarix.desktop

import android.content.Context
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

/**
 * WebViewClient for [MainActivity]: retries the main-frame load on error, notes when
 * the app page has loaded, and re-injects the safe-area and clipboard JS on each
 * page load.
 */
class AttachWebViewClient(
    private val loadingStarted: Ref.BooleanRef,
    private val loadedOk: Ref.BooleanRef,
    private val activity: MainActivity,
    private val ctx: Context,
    private val retries: Ref.IntRef,
    private val tryLoadTarget: TryLoadRunnable,
) : WebViewClient() {
        // Retry a failed main-frame load (e.g. the backend isn't up yet), up to 30 attempts.
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame errors count; failed subresources never schedule a retry. Setting
            // loadingStarted stops onPageFinished from marking this attempt as loaded.
            if (request.isForMainFrame) {
                loadingStarted.element = true
                // retries already includes the failed attempt, so a failing 29th attempt schedules
                // a 30th, and a failing 30th ends the loop.
                if (!loadedOk.element && retries.element < 30) {
                    Log.i("BrasarixMobile", "main-frame error, retrying: ${error.description}")
                    view.postDelayed(tryLoadTarget, 3000) // retry in 3s
                }
            }
        }
        override fun onPageFinished(view: WebView, url: String) {
            // loadedOk becomes true only for the app page's URL with no main-frame error since the
            // last attempt; once it is true, later errors schedule no retries.
            if (!loadingStarted.element) {
                if (url == "${ClipboardBridge.DAEMON}/" || url.startsWith("${ClipboardBridge.DAEMON}/")) {
                    loadedOk.element = true
                }
            }
            // Runs on every finished load, including after errors.
            MainActivity.injectSafeTop(activity)
            // Inject the safe-area inset again shortly after the page loads.
            view.postDelayed({
                MainActivity.injectSafeTop(activity)
            }, 1200)
            // Re-inject on each load: a navigation re-initializes the page.
            view.evaluateJavascript(ClipboardBridge.fetchPatchJs(ctx), null)
        }
    }
