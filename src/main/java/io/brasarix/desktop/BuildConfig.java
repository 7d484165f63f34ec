package io.brasarix.desktop;

public final class BuildConfig {
}
