/*
 * WebView that Ipc takes: carries the id under which Rust knows it.
 */
package io.brasarix.desktop;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {
    private final int webViewId;

    public RustWebView(Context context, int webViewId) {
        super(context);
        this.webViewId = webViewId;
    }

    public final int getWebViewId() {
        return webViewId;
    }
}
