/*
 * Supplies one shared function object whose d call casts its argument to String and returns the
 * negated result of StringsKt.isBlank as a Boolean.
 */
package io.brasarix.desktop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

final class SharePolicy$classifyMultiple$3 extends Lambda implements Function1 {
    public static final SharePolicy$classifyMultiple$3 instance = new SharePolicy$classifyMultiple$3(1);
    public SharePolicy$classifyMultiple$3(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        return !StringsKt.isBlank(it);
    }
}
