/*
 * Supplies one shared function object whose d call returns null for every argument, so any lookup
 * through it finds no MIME type.
 */
package io.brasarix.desktop;

final class SharePolicy$classifyMultiple$1 extends z1.e_2 implements y1.l_2 {
    public static final SharePolicy$classifyMultiple$1 instance = new SharePolicy$classifyMultiple$1(1);
    public SharePolicy$classifyMultiple$1(int i) {
        super(i);
    }

    @Override
    public final Object d(Object o) {
        // No MIME type is looked up for the given string.
        return null;
    }
}
