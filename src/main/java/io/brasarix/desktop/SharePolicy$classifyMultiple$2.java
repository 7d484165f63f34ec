/*
 * Supplies one shared function object whose d call treats its argument as a String and returns
 * SharePolicy.mimeFromExtension for it.
 */
package io.brasarix.desktop;

final class SharePolicy$classifyMultiple$2 extends z1.e_2 implements y1.l_2 {
    public static final SharePolicy$classifyMultiple$2 instance = new SharePolicy$classifyMultiple$2(1);
    public SharePolicy$classifyMultiple$2(int i) {
        super(i);
    }

    @Override
    public final Object d(Object o) {
        String it = (String) o;
        return SharePolicy.mimeFromExtension(it);
    }
}
