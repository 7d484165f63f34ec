/*
 * buildSpec turns an item's MIME type and text into a Spec holding an ordered list of offered MIME
 * types and the text. The type is normalized through StringsKt.trim, and an unusable result is replaced
 * by the opaque type. The two candidates then pass through a LinkedHashSet, which keeps their
 * order and drops a repeat.
 */
package io.brasarix.desktop;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Policy for turning a received file into Android clipboard content:
 * what to offer, in which order to prefer it.
 */
public final class ClipFilePolicy {
    public static final String TEXT_MIME_TYPE = "text/plain";

    /** Offered when the receiver knows nothing about the file. */
    public static final String OPAQUE_MIME_TYPE = "application/octet-stream";

    /**
     * Offers the item's MIME type first (falling back to
     * application/octet-stream when it is missing, has no '/' or is a
     * wildcard), then text/plain.
     *
     * @param itemText copied verbatim when the target accepts text/plain.
     */
    public static Spec buildSpec(String itemMimeType, String itemText) {
        String fileMimeType = itemMimeType != null
            ? StringsKt.trim((CharSequence) itemMimeType).toString()
            : null;
        String fileType = fileMimeType != null
            && fileMimeType.length() > 0
            && fileMimeType.indexOf('/', 0) >= 0
            && !fileMimeType.equals("*/*")
            ? fileMimeType
            : null;
        if (fileType == null) {
            fileType = OPAQUE_MIME_TYPE;
        }
        // An item already typed text/plain gives a one-entry list, because the LinkedHashSet keeps
        // only the first text/plain.
        List<String> mimeTypes = CollectionsKt.toList(new LinkedHashSet(
            ArraysKt.asList(new String[]{fileType, TEXT_MIME_TYPE})
        ));
        return new Spec(mimeTypes, itemText);
    }

    public static final class Spec {
        public final List<String> mimeTypes;
        public final String itemText;

        public Spec(List<String> mimeTypes, String itemText) {
            this.mimeTypes = mimeTypes;
            this.itemText = itemText;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Spec)) {
                return false;
            }
            Spec other = (Spec) o;
            // The "brasarix file" label printed by toString is a constant, so only the two fields
            // take part in equality.
            return this.mimeTypes.equals(other.mimeTypes) && this.itemText.equals(other.itemText);
        }

        @Override
        public int hashCode() {
            // The hash folds in a fixed offset before the 31 multiplier and then adds the text's
            // hash.
            return this.itemText.hashCode() + ((this.mimeTypes.hashCode() + 2082522286) * 31);
        }

        @Override
        public String toString() {
            return "Spec(label=brasarix file, mimeTypes=" + this.mimeTypes + ", itemText=" + this.itemText + ")";
        }
    }
}
