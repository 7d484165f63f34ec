/*
 * Builds the contents of the latest-item notification. parseActions reads a story's "acts" array
 * into a set of action names. buildNotice uses that set, the item kind, the size from formatSize,
 * the source and the storage directory to fill a Notice. notificationIdFor maps a take slot to a
 * notification id. notificationKey builds a string from the receive time and the notice's labels,
 * or a fixed "taken" form.
 */
package io.brasarix.desktop;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.IntIterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;

public final class LatestItemPolicy {
    public enum Step {
        POST,
        CANCEL,
        NONE,
    }

    /**
     * title, text and takeSlot are hashed without null checks; bigText, actionLabel and
     * secondaryLabel may be null.
     */
    public static final class Notice {
        public final String title;
        public final String text;
        public final String bigText;
        public final String takeSlot;
        public final String actionLabel;
        public final String secondaryLabel;

        public Notice(String title, String text, String bigText, String takeSlot, String actionLabel, String secondaryLabel) {
            this.title = title;
            this.text = text;
            this.bigText = bigText;
            this.takeSlot = takeSlot;
            this.actionLabel = actionLabel;
            this.secondaryLabel = secondaryLabel;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Notice)) {
                return false;
            }
            Notice notice = (Notice)other;
            return Intrinsics.areEqual(this.title, notice.title)
                && Intrinsics.areEqual(this.text, notice.text)
                && Intrinsics.areEqual(this.bigText, notice.bigText)
                && Intrinsics.areEqual(this.takeSlot, notice.takeSlot)
                && Intrinsics.areEqual(this.actionLabel, notice.actionLabel)
                && Intrinsics.areEqual(this.secondaryLabel, notice.secondaryLabel);
        }

        @Override
        public int hashCode() {
            int result = this.title.hashCode();
            int result1 = this.text.hashCode();
            int bigTextHash = this.bigText != null ? this.bigText.hashCode() : 0;
            int result2 = this.takeSlot.hashCode();
            int actionHash = this.actionLabel != null ? this.actionLabel.hashCode() : 0;
            int secondaryHash = this.secondaryLabel != null ? this.secondaryLabel.hashCode() : 0;
            // Fields are folded in declaration order with multiplier 31, and a null field counts
            // as 0.
            return ((((result * 31 + result1) * 31 + bigTextHash) * 31 + result2) * 31 + actionHash) * 31 + secondaryHash;
        }

        @Override
        public String toString() {
            String output = "Notice(title="
                + this.title
                + ", text="
                + this.text
                + ", bigText="
                + this.bigText
                + ", takeSlot="
                + this.takeSlot
                + ", actionLabel="
                + this.actionLabel
                + ", secondaryLabel="
                + this.secondaryLabel
                + ")";
            return output;
        }
    }

    public static Set parseActions(JSONObject story) {
        JSONArray acts = story.optJSONArray("acts");
        // A missing "acts" array returns an empty set instead of an empty parsed set.
        if (acts == null) {
            return SetsKt.emptySet();
        }

        IntRange indices;
        int length = acts.length();
        if (length <= Integer.MIN_VALUE) {
            indices = IntRange.Companion.getEMPTY();
        } else {
            // The range covers indices 0 to length - 1 in steps of 1.
            indices = new IntRange(0, length - 1);
        }

        ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            // optString turns non-string entries into text, so ["item","path","item"] yields the
            // set {item, path}, with the repeat collapsed by the Set.
            names.add(acts.optString(index));
        }
        Set directNames = CollectionsKt.toSet(names);
        return directNames;
    }

    public static String formatSize(long bytes) {
        long megabytes = 1024 * 1024L;
        // 1572864 bytes prints "1.5 MB". Locale.ROOT keeps the decimal point as a dot on every
        // device.
        if (bytes >= megabytes) {
            String output = String.format(
                Locale.ROOT,
                "%.1f MB",
                (double) bytes / megabytes
            );
            return output;
        }
        if (bytes >= 1024L) {
            // Integer division truncates, so 1536 prints "1 KB" and 1023 prints "1023 B".
            return bytes / 1024L + " KB";
        }
        return bytes + " B";
    }

    /**
     * Builds the notification title, text and action labels for a received
     * item; the path action and its big text appear only when offered.
     */
    public static Notice buildNotice(
        String kind,
        long sizeBytes,
        String sourceMachine,
        String absolutePath,
        String takeSlot,
        Set actions,
        String storageDir
    ) {
        String sourceMachine1 = StringsKt.trim((CharSequence) sourceMachine).toString();
        // An empty source after StringsKt.trim normalization is shown as "unknown".
        if (sourceMachine1.length() == 0) {
            sourceMachine1 = "unknown";
        }

        String foundAbsolutePath = absolutePath;
        if (foundAbsolutePath != null) {
            foundAbsolutePath = StringsKt.trim((CharSequence) foundAbsolutePath).toString();
        }

        // A null path becomes "", which gives an empty fileName.
        if (foundAbsolutePath == null) {
            foundAbsolutePath = "";
        }

        String fileName;
        if (foundAbsolutePath.length() == 0) {
            fileName = "";
        } else {
            fileName = StringsKt.substringAfterLast(foundAbsolutePath, '/', foundAbsolutePath);
        }

        String actionLabel;
        // The main action appears only when "item" is in the set. Its label depends on kind, and
        // any kind other than text or image gets "Copy file".
        if (!actions.contains("item")) {
            actionLabel = null;
        } else if (kind.equals("text")) {
            actionLabel = "Copy";
        } else if (kind.equals("image")) {
            actionLabel = "Copy image";
        } else {
            actionLabel = "Copy file";
        }

        String displayPath;
        if (!actions.contains("path")) {
            displayPath = null;
        } else {
            displayPath = "Copy path";
        }

        String notificationDir;
        // The storage directory is used as big text only when the "Copy path" action is offered.
        if (displayPath == null) {
            notificationDir = null;
        } else {
            notificationDir = storageDir;
        }

        // For example, kind "image", 2097152 bytes and actions {item} give "Image received",
        // "Image (2.0 MB) from …", action "Copy image", and no secondary label or big text.
        if (kind.equals("image")) {
            Notice output = new Notice(
                "Image received",
                "Image (" + formatSize(sizeBytes) + ") from " + sourceMachine1,
                notificationDir,
                takeSlot,
                actionLabel,
                displayPath
            );
            return output;
        }
        if (kind.equals("file")) {
            // With no file name the label is just "File", for example "File (3 KB) from …".
            String label = fileName.length() == 0 ? "File" : "File " + fileName;
            Notice output = new Notice(
                "Brasarix",
                label + " (" + formatSize(sizeBytes) + ") from " + sourceMachine1,
                notificationDir,
                takeSlot,
                actionLabel,
                displayPath
            );
            return output;
        }

        // Every other kind, text included, uses this layout with no big text and no secondary
        // label, even when "path" is in the set.
        Notice label = new Notice(
            "Brasarix",
            "Text (" + formatSize(sizeBytes) + ") from " + sourceMachine1,
            null,
            takeSlot,
            actionLabel,
            null
        );
        return label;
    }

    public static int notificationIdFor(String slot) {
        // Only "latest_image" gets 300001; "latest" and any other slot share 300000, so image and
        // text notices keep separate ids.
        if (slot.equals("latest_image")) {
            return 300001;
        }
        return 300000;
    }

    public static String notificationKey(long receivedAt, Notice notice, boolean open) {
        // An open (taken) notice's key ignores its labels and uses just the timestamp with
        // "|taken".
        if (open) {
            return receivedAt + "|taken";
        }

        String actionLabel = notice.actionLabel;
        if (actionLabel == null) {
            actionLabel = "";
        }

        String secondaryLabel = notice.secondaryLabel;
        if (secondaryLabel == null) {
            secondaryLabel = "";
        }

        // Null labels become empty strings, so time 1700 with "Copy" and no secondary label gives
        // "1700|Copy|".
        return receivedAt + "|" + actionLabel + "|" + secondaryLabel;
    }
}
