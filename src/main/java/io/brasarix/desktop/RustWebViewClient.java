/*
 * WebViewClient that Ipc takes: carries the Rust-side handle that ipc calls are addressed to.
 */
package io.brasarix.desktop;

import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    public final long handle;

    public RustWebViewClient(long handle) {
        this.handle = handle;
    }
}
