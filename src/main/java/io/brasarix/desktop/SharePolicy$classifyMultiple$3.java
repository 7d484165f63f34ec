/*
 * Supplies one shared function object whose d call casts its argument to String and returns the
 * negated result of G1.l_2.G as a Boolean.
 */
package io.brasarix.desktop;

final class SharePolicy$classifyMultiple$3 extends z1.e_2 implements y1.l_2 {
    public static final SharePolicy$classifyMultiple$3 instance = new SharePolicy$classifyMultiple$3(1);
    public SharePolicy$classifyMultiple$3(int i) {
        super(i);
    }

    @Override
    public final Object d(Object o) {
        String it = (String) o;
        return !G1.l_2.G(it);
    }
}
