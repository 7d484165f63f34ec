/*
 * Groups two decision enums: service state and the choice made on a timeout.
 */
package io.brasarix.desktop;

public final class ServiceLifecyclePolicy {

    public enum ServiceDecision { Running, Stopped }

    public enum TimeoutDecision { RestartNow, WaitForForeground, Stop }
}
