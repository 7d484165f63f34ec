/*
 * Supplies one shared function object whose d call treats its argument as a String and returns
 * SharePolicy.mimeFromExtension for it.
 */
package io.brasarix.desktop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class SharePolicy$classifyMultiple$2 extends Lambda implements Function1 {
    public static final SharePolicy$classifyMultiple$2 instance = new SharePolicy$classifyMultiple$2(1);
    public SharePolicy$classifyMultiple$2(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        return SharePolicy.mimeFromExtension(it);
    }
}
