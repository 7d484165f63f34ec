/*
 * Supplies one shared function object whose d call returns null for every argument, so any lookup
 * through it finds no MIME type.
 */
package io.brasarix.desktop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class SharePolicy$classifyMultiple$1 extends Lambda implements Function1 {
    public static final SharePolicy$classifyMultiple$1 instance = new SharePolicy$classifyMultiple$1(1);
    public SharePolicy$classifyMultiple$1(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object o) {
        // No MIME type is looked up for the given string.
        return null;
    }
}
