/*
 * Handles navigations in the hidden window WebView that AttachWebChromeClient creates, turning
 * http(s) links into ACTION_VIEW intents.
 */
package io.brasarix.desktop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

/**
 * WebViewClient that never navigates the WebView: http(s) links are opened in an
 * external app, anything else is refused. Used for windows opened from the page
 * (see [AttachWebChromeClient.onCreateWindow]).
 */
class OpenExternalWebViewClient(private val activity: MainActivity) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val context: Context = activity
            val url = request.url.toString()
            // The scheme check ignores case and surrounding whitespace, so HTTPS links pass while
            // javascript:, file: or intent: links are refused.
            val lower = url.trim().lowercase(Locale.ROOT)
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                Log.w("BrasarixMobile", "refusing to open a non-http(s) link externally")
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    // A missing handler app or any other start failure is only logged.
                    Log.w("BrasarixMobile", "openExternal failed: ${e.message}")
                }
            }
            // Returning true cancels the navigation in the hidden WebView in every case.
            return true
        }
    }
