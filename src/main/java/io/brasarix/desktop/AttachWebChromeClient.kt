/*
 * Chrome client for the app WebView that copies page console output to logcat and routes
 * new-window requests to a separate WebView.
 */
package io.brasarix.desktop

import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

class AttachWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
        // Route the JS console to logcat (tag BrasarixWeb) for debugging.
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            Log.i("BrasarixWeb", "${cm.messageLevel()} ${cm.message()} @${cm.sourceId()}:${cm.lineNumber()}")
            // Returning true marks the message as handled.
            return true
        }
        // target="_blank" / window.open: hand the new window to a hidden WebView whose
        // client opens the link in an external app.
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val hidden = WebView(view.context).apply {
                webViewClient = OpenExternalWebViewClient(activity)
            }
            (resultMsg.obj as WebView.WebViewTransport).setWebView(hidden)
            resultMsg.sendToTarget()
            return true
        }
    }
