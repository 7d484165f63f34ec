/*
 * Holds one enum choosing between restarting now and waiting for the foreground.
 */
package io.brasarix.desktop;

public final class ServiceRestartPolicy {

    public enum RestartDecision { RestartNow, WaitForForeground }
}
