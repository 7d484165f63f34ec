/*
 * Declares the three boot decisions as an enum nested in an empty holder class.
 */
package io.brasarix.desktop;

public final class BootPolicy {
    public enum BootDecision {
        IgnoreUnconfigured,
        StartForeground,
        PostResumeNotification,
    }
}
