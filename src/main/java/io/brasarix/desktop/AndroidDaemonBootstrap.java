/*
 * Holds one shared lock object and a volatile running flag that threads can read.
 */
package io.brasarix.desktop;

public final class AndroidDaemonBootstrap {
    public static final Object lock = new Object();
    public static volatile boolean running;
}
