/*
 * Supplies one shared function object whose d call casts its argument to String and returns the
 * extension-based type from SharePolicy.mimeFromExtension, or null.
 */
package io.brasarix.desktop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

final class SharePolicy$concreteImageMime$1 extends Lambda implements Function1 {
    public static final SharePolicy$concreteImageMime$1 instance = new SharePolicy$concreteImageMime$1(1);
    public SharePolicy$concreteImageMime$1(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        return SharePolicy.mimeFromExtension(it);
    }
}
