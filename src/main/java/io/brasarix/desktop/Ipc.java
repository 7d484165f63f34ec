/*
 * Receives messages from page script and forwards each non-null one to Rust.ipc, together with
 * this web view's id and the client's handle. Null messages are dropped without being forwarded.
 */
package io.brasarix.desktop;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;

    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.handle, message);
        }
    }
}
