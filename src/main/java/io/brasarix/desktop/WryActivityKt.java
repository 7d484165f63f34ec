package io.brasarix.desktop;

/**
 * Empty final class with no fields or methods.
 */
public final class WryActivityKt {
}
