/*
 * Runnable that carries a Context and a String into ClipboardBridge, either showing the text as a
 * toast or applying it as clipboard text. The constructor used fixes which action runs, since the
 * two differ only in argument order.
 */
package io.brasarix.desktop;

import android.content.Context;

public final class ClipboardTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String text;

    public ClipboardTask(Context context, String text) {
        this.mode = 0;
        this.context = context;
        this.text = text;
    }

    public ClipboardTask(String text, Context context) {
        this.mode = 1;
        this.text = text;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ClipboardBridge.showToast(this.context, this.text);
                return;
            default:
                ClipboardBridge.applyClipText(this.context, this.text);
                return;
        }
    }
}
