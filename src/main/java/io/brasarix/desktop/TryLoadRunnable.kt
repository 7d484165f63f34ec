/*
 * Runs one load attempt of the app page: once directly when MainActivity attaches the WebView,
 * then again after each delayed main-frame error retry.
 */
package io.brasarix.desktop

import android.util.Log
import android.webkit.WebView
import kotlin.jvm.internal.Ref

// Counts the attempt, clears the main-frame error flag and loads the app page.
class TryLoadRunnable(
        private val retries: Ref.IntRef,
        private val loadingStarted: Ref.BooleanRef,
        private val target: WebView,
    ) : Runnable {
        override fun run() {
            // The count starts at 0, so the first attempt logs 1.
            retries.element++
            loadingStarted.element = false
            Log.i("BrasarixMobile", "load attempt ${retries.element}")
            target.loadUrl("${ClipboardBridge.DAEMON}/")
        }
    }
