/*
 * invoke narrows any Number to a byte before formatting. So -1 prints "ff", and 300 narrows to 44
 * and prints "2c".
 */
package io.brasarix.desktop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

/** Formats a byte as two lowercase hex digits. */
final class ByteHexFormatter extends Lambda implements Function1 {
    public static final ByteHexFormatter INSTANCE = new ByteHexFormatter(1);

    public ByteHexFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object p0) {
        return String.format("%02x", ((Number) p0).byteValue());
    }
}
