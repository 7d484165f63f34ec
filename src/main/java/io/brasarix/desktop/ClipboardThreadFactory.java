/*
 * ThreadFactory that hands every thread request to ClipboardBridge.createClipApplyThread and
 * returns the thread it gets back.
 */
package io.brasarix.desktop;

import java.util.concurrent.ThreadFactory;

public final class ClipboardThreadFactory implements ThreadFactory {
    public ClipboardThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return ClipboardBridge.createClipApplyThread(runnable);
    }
}
