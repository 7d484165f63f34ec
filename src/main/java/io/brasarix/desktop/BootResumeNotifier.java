/*
 * Declares an empty final class with no fields or methods.
 */
package io.brasarix.desktop;

public final class BootResumeNotifier {
}
