/*
 * Decides how shared content is classified and typed. resolveImageMime picks a concrete image MIME
 * from, in order, the content provider's value, the intent's value and a guess from the URI's
 * extension, each cleaned by normalizeMime first. mimeFromExtension maps common image suffixes to
 * types. Share and ShareSizeDecision are families of value classes: a shared item as a file,
 * image, text or ignored, and a size check that allows, allows with unknown size or refuses.
 */
package io.brasarix.desktop;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.Objects;

public final class SharePolicy {

    /**
     * mimeFromExtension is a one-argument function called with the URI, and its result is cast to
     * String, so it must return a String or null. Example: a provider value of "image/png" wins
     * even when the intent says "image/jpeg".
     */
    public static String resolveImageMime(final String intentMime, final String contentProviderMime, final String uri, final Function1 mimeFromExtension) {
        final var fromProvider = normalizeMime(contentProviderMime);
        if ((fromProvider != null) && (StringsKt.startsWith(fromProvider, "image/", false) && !fromProvider.equals("image/*"))) return fromProvider;
        final var fromIntent = normalizeMime(intentMime);
        // The intent's MIME is consulted only when the provider's value was null or not a concrete
        // image type.
        if ((fromIntent != null) && (StringsKt.startsWith(fromIntent, "image/", false) && !fromIntent.equals("image/*"))) return fromIntent;
        // With a null URI no extension guess is tried, and the result is null.
        if (uri != null) {
            final var guessed = (String) mimeFromExtension.invoke(uri);
            if (guessed != null) {
                final var guessedMime = normalizeMime(guessed);
                // The guess gets the same acceptance test; if it fails, null is returned rather
                // than any earlier value.
                return ((guessedMime != null) && (StringsKt.startsWith(guessedMime, "image/", false) && !guessedMime.equals("image/*"))) ? guessedMime : null;
            }
        }
        return null;
    }

    /**
     * Classifies the streams of a SEND_MULTIPLE share: blank URIs are dropped, image types become
     * Image with the most concrete type found, and anything else a File; other actions give none.
     */
    public static java.util.List<Share> classifyMultiple(final String action, final String type, final java.util.List<String> uris) {
        final var shares = new java.util.ArrayList<Share>();
        if (!"android.intent.action.SEND_MULTIPLE".equals(action)) return shares;
        final var mime = normalizeMime(type);
        final Function1 toShare = new ShareFromUri(mime == null ? "application/octet-stream" : mime,
                NoMimeLookup.instance, ExtensionMimeLookup.instance);
        for (final String uri : uris) {
            if ((Boolean) NotBlank.instance.invoke(uri)) shares.add((Share) toShare.invoke(uri));
        }
        return shares;
    }

    /** Finds no MIME type: invoke returns null for every URI. */
    static final class NoMimeLookup extends Lambda implements Function1 {
        public static final NoMimeLookup instance = new NoMimeLookup(1);
        public NoMimeLookup(int i) {
            super(i);
        }

        @Override
        public final Object invoke(Object o) {
            // No MIME type is looked up for the given string.
            return null;
        }
    }

    /** invoke treats its argument as a String and returns mimeFromExtension for it. */
    static final class ExtensionMimeLookup extends Lambda implements Function1 {
        public static final ExtensionMimeLookup instance = new ExtensionMimeLookup(1);
        public ExtensionMimeLookup(int i) {
            super(i);
        }

        @Override
        public final Object invoke(Object o) {
            String it = (String) o;
            return SharePolicy.mimeFromExtension(it);
        }
    }

    /** invoke returns the negated result of StringsKt.isBlank for its String argument. */
    static final class NotBlank extends Lambda implements Function1 {
        public static final NotBlank instance = new NotBlank(1);
        public NotBlank(int i) {
            super(i);
        }

        @Override
        public final Object invoke(Object o) {
            String it = (String) o;
            return !StringsKt.isBlank(it);
        }
    }

    /**
     * Turns a URI into a Share using a MIME fixed at construction. Image types become an Image with
     * the most concrete type that resolveImageMime finds; anything else becomes a File that carries
     * the fixed MIME unchanged.
     */
    static final class ShareFromUri extends Lambda implements Function1 {
        public final String mime;
        public final Function1 mimeLookup;
        public final Function1 fallbackResolver;

        public ShareFromUri(String mime, Function1 mimeLookup, Function1 fallbackResolver) {
            super(1);
            this.mime = mime;
            this.mimeLookup = mimeLookup;
            this.fallbackResolver = fallbackResolver;
        }

        @Override
        public final Object invoke(Object o) {
            String uri = (String) o;
            if (StringsKt.startsWith(mime, "image/", false)) {
                // The looked-up value is passed as the provider MIME, so it outranks the fixed MIME,
                // which is passed as the intent MIME.
                String mimeLookup = (String) this.mimeLookup.invoke(uri);
                String concreteImageMime = SharePolicy.resolveImageMime(mime, mimeLookup, uri, fallbackResolver);
                if (concreteImageMime == null) {
                    // When nothing concrete is found, the fixed MIME is kept even if it is not a
                    // concrete type.
                    concreteImageMime = mime;
                }
                return new SharePolicy.Share.Image(uri, concreteImageMime);
            }
            return new SharePolicy.Share.File(uri, mime);
        }
    }

    /** resolveImageMime with the extension guess from mimeFromExtension. */
    public static String concreteImageMime(final String requestedMime, final String providerMime, final String name) {
        return resolveImageMime(requestedMime, providerMime, name, ExtensionMimeLookup.instance);
    }

    /**
     * Matching is case-insensitive over a fixed list. Both "jpg" and "jpeg" give "image/jpeg", and
     * any suffix outside the list, including an empty one, gives null. Example: the suffix "WEBP"
     * lowers to "webp" and returns "image/webp".
     */
    public static String mimeFromExtension(final String name) {
        // Drop query and fragment, then take the text after the last dot.
        final var stripped = StringsKt.substringAfterLast(substringBefore(substringBefore(name, '?'), '#'), '.', "");
        // Locale.ROOT keeps lower-casing independent of the device language, so a letter such as
        // "I" maps the same way everywhere.
        final var lower = stripped.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "bmp":
                return "image/bmp";
            case "gif":
                return "image/gif";
            case "heic":
                return "image/heic";
            case "heif":
                return "image/heif";
            case "jpeg":
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "webp":
                return "image/webp";
            default:
                return null;
        }
    }

    /**
     * Returns a lowercase type without parameters, or null when the input is null or nothing is
     * left. Example: "Image/JPEG" becomes "image/jpeg".
     */
    private static String substringBefore(final String text, final char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static String normalizeMime(final String raw) {
        if (raw == null) return null;
        final var trimmed = StringsKt.trim((CharSequence) raw).toString();
        if (trimmed == null) return null;
        final var lower = trimmed.toLowerCase(Locale.ROOT);
        // Empty text after lowering means there is no usable type.
        if (lower.length() == 0) return null;
        // Drop MIME parameters such as "; charset=...".
        return StringsKt.trim((CharSequence) substringBefore(lower, ';')).toString().length() > 0 ? StringsKt.trim((CharSequence) substringBefore(lower, ';')).toString() : null;
    }

    /**
     * Kinds of shared item. File and Image carry a URI and a MIME, Text carries the text, and
     * Ignore is a single shared instance that carries nothing.
     */
    public static abstract class Share {

        public static final class File extends Share {
            public final String uri;
            public final String mime;

            public File(final String uri, final String mime) {
                super();
                this.uri = uri;
                this.mime = mime;
            }

            /**
             * Equality compares URI and MIME with null-tolerant checks, on the same fields that
             * hashCode uses.
             */
            public boolean equals(final Object of) {
                if (this == of) return true;
                if (!(of instanceof File)) return false;
                final var of2 = (File)of;
                return (Objects.equals(this.uri, of2.uri)) && (Objects.equals(this.mime, of2.mime));
            }

            public int hashCode() {
                // Combines the two field hashes with multiplier 31, so equal files hash equal.
                return (31 * this.uri.hashCode()) + this.mime.hashCode();
            }

            public String toString() {
                return "File(uri=" + this.uri + ", mime=" + this.mime + ")";
            }
        }

        public static final class Ignore extends Share {
            /**
             * One shared instance is used because Ignore has no state; it keeps identity equality.
             */
            public static final Ignore instance = new Ignore();
        }

        /**
         * Same shape as File, but a separate class, so equals never matches a File that has the
         * same URI and MIME.
         */
        public static final class Image extends Share {
            public final String uri;
            public final String mime;

            public Image(final String uri, final String mime) {
                super();
                this.uri = uri;
                this.mime = mime;
            }

            public boolean equals(final Object of) {
                if (this == of) return true;
                if (!(of instanceof Image)) return false;
                final var of2 = (Image)of;
                return (Objects.equals(this.uri, of2.uri)) && (Objects.equals(this.mime, of2.mime));
            }

            public int hashCode() {
                return (31 * this.uri.hashCode()) + this.mime.hashCode();
            }

            public String toString() {
                return "Image(uri=" + this.uri + ", mime=" + this.mime + ")";
            }
        }

        public static final class Text extends Share {
            public final String text;

            public Text(final String text) {
                super();
                this.text = text;
            }

            public boolean equals(final Object of) {
                if (this == of) return true;
                if (!(of instanceof Text)) return false;
                final var of2 = (Text)of;
                return Objects.equals(this.text, of2.text);
            }

            public int hashCode() {
                return this.text.hashCode();
            }

            public String toString() {
                return "Text(text=" + this.text + ")";
            }
        }
    }

    /**
     * Outcome of a size check. Allow and AllowUnknown are stateless singletons, while Refuse
     * records the measured size, the limit and whether the item was an image.
     */
    public static abstract class ShareSizeDecision {

        public static final class Allow extends ShareSizeDecision {
            public static final Allow instance = new Allow();
        }

        public static final class AllowUnknown extends ShareSizeDecision {
            public static final AllowUnknown instance = new AllowUnknown();
        }

        public static final class Refuse extends ShareSizeDecision {
            public final long sizeBytes;
            public final long maxBytes;
            public final boolean isImage;

            public Refuse(final long sizeBytes, final long maxBytes, final boolean isImage) {
                super();
                this.sizeBytes = sizeBytes;
                this.maxBytes = maxBytes;
                this.isImage = isImage;
            }

            public boolean equals(final Object of) {
                if (this == of) return true;
                if (!(of instanceof Refuse)) return false;
                final var of2 = (Refuse)of;
                // All three fields must match, so the same size against a different limit is a
                // different refusal.
                return (this.sizeBytes == of2.sizeBytes) && ((this.maxBytes == of2.maxBytes) && (this.isImage == of2.isImage));
            }

            public int hashCode() {
                // Mixes the fields in order with multiplier 31; Long.hashCode folds each 64-bit
                // value into an int.
                return (((31 * Long.hashCode(this.sizeBytes)) + Long.hashCode(this.maxBytes)) * 31) + Boolean.hashCode(this.isImage);
            }

            public String toString() {
                return "Refuse(sizeBytes=" + this.sizeBytes + ", maxBytes=" + this.maxBytes + ", isImage=" + this.isImage + ")";
            }
        }
    }
}
