/*
 * Turns a URI into a Share using a MIME fixed at construction. Image types become an Image with
 * the most concrete type that resolveImageMime finds; anything else becomes a File that carries
 * the fixed MIME unchanged.
 */
package io.brasarix.desktop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

final class SharePolicy$classifyMultiple$4 extends Lambda implements Function1 {
    public final String mime;
    public final Function1 mimeLookup;
    public final Function1 fallbackResolver;

    public SharePolicy$classifyMultiple$4(String str, Function1 function1, Function1 function12) {
        super(1);
        this.mime = str;
        this.mimeLookup = function1;
        this.fallbackResolver = function12;
    }

    @Override
    public final Object invoke(Object o) {
        String uri = (String) o;
        String str = this.mime;
        if (StringsKt.startsWith(str, "image/", false)) {
            // The looked-up value is passed as the provider MIME, so it outranks the fixed MIME,
            // which is passed as the intent MIME.
            String mimeLookup = (String) this.mimeLookup.invoke(uri);
            Function1 function1 = this.fallbackResolver;
            String concreteImageMime = SharePolicy.resolveImageMime(str, mimeLookup, uri, function1);
            if (concreteImageMime == null) {
                // When nothing concrete is found, the fixed MIME is kept even if it is not a
                // concrete type.
                concreteImageMime = str;
            }
            return new SharePolicy.Share.Image(uri, concreteImageMime);
        }
        return new SharePolicy.Share.File(uri, str);
    }
}
