/*
 * Turns a list of transfer rows into a Plan of notification models to show and notification ids to
 * cancel. buildPlan walks the rows once. Every in_progress row yields an ongoing Model with a
 * percent, while complete and failed rows yield a finished Model only when their id is in shown
 * and not in locallyDismissed. Any id in shown that no row carries goes to the cancel list.
 * formatBytes supplies the size strings used in both kinds of text, and Row, Model and Plan are
 * immutable holders with field-by-field equality.
 */
package io.brasarix.desktop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class TransferProgressPolicy {

    /**
     * One transfer as given to the policy; status selects the branch in buildPlan, and direction
     * is compared against sending, with any other value treated as receiving.
     */
    public static final class Row {
        public final long id;
        public final String direction;
        public final String peerName;
        public final String contentType;
        public final long totalBytes;
        public final long transferredBytes;
        public final String status;
        public final long speedBytesPerSec;
        public final String errorMessage;

        public Row(long id, String direction, String peerName, String contentType, long totalBytes, long transferredBytes, String status, long speedBytesPerSec, String errorMessage) {
            this.id = id;
            this.direction = direction;
            this.peerName = peerName;
            this.contentType = contentType;
            this.totalBytes = totalBytes;
            this.transferredBytes = transferredBytes;
            this.status = status;
            this.speedBytesPerSec = speedBytesPerSec;
            this.errorMessage = errorMessage;
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Row)) {
                return false;
            }
            Row row = (Row) object;
            if (this.id != row.id || !Objects.equals(this.direction, row.direction) || !Objects.equals(this.peerName, row.peerName) || !Objects.equals(this.contentType, row.contentType) || this.totalBytes != row.totalBytes || this.transferredBytes != row.transferredBytes || !Objects.equals(this.status, row.status) || this.speedBytesPerSec != row.speedBytesPerSec || !Objects.equals(this.errorMessage, row.errorMessage)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Only errorMessage is null-checked here; direction, peerName, contentType and status
            // are hashed directly.
            int result = Long.hashCode(this.id) * 31;
            result = (result + this.direction.hashCode()) * 31;
            result = (result + this.peerName.hashCode()) * 31;
            result = (result + this.contentType.hashCode()) * 31;
            result = (result + Long.hashCode(this.totalBytes)) * 31;
            result = (result + Long.hashCode(this.transferredBytes)) * 31;
            result = (result + this.status.hashCode()) * 31;
            result = (result + Long.hashCode(this.speedBytesPerSec)) * 31;
            String error = this.errorMessage;
            return result + (error == null ? 0 : error.hashCode());
        }

        @Override
        public final String toString() {
            return "Row(id=" + this.id + ", direction=" + this.direction + ", peerName=" + this.peerName + ", contentType=" + this.contentType + ", totalBytes=" + this.totalBytes + ", transferredBytes=" + this.transferredBytes + ", status=" + this.status + ", speedBytesPerSec=" + this.speedBytesPerSec + ", errorMessage=" + this.errorMessage + ")";
        }
    }

    /**
     * Content of one notification; percent is set for in-progress entries and null for finished
     * ones, and ongoing is true only for in-progress entries.
     */
    public static final class Model {
        public final Integer percent;
        public final boolean ongoing;
        public final long id;
        public final String title;
        public final String text;

        public Model(long id, String title, String text, Integer percent, boolean ongoing) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.percent = percent;
            this.ongoing = ongoing;
        }

        @Override
        public final boolean equals(Object object) {
            if (this != object) {
                if (object instanceof Model) {
                    Model model = (Model) object;
                    if (this.id == model.id && Objects.equals(this.title, model.title) && Objects.equals(this.text, model.text) && Objects.equals(this.percent, model.percent) && this.ongoing == model.ongoing) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.id) * 31;
            result = (result + this.title.hashCode()) * 31;
            result = (result + this.text.hashCode()) * 31;
            Integer num = this.percent;
            return Boolean.hashCode(this.ongoing) + ((result + (num == null ? 0 : num.hashCode())) * 31);
        }

        @Override
        public final String toString() {
            return "Model(id=" + this.id + ", title=" + this.title + ", text=" + this.text + ", percent=" + this.percent + ", ongoing=" + this.ongoing + ")";
        }
    }

    /**
     * Result of buildPlan: show holds Model instances in row order and cancel holds Long ids.
     */
    public static final class Plan {
        public final ArrayList<Long> cancel;
        public final ArrayList<Model> show;

        public Plan(ArrayList<Model> show, ArrayList<Long> cancel) {
            this.show = show;
            this.cancel = cancel;
        }

        @Override
        public final boolean equals(Object object) {
            if (this != object) {
                if (object instanceof Plan) {
                    Plan plan = (Plan) object;
                    if (this.show.equals(plan.show) && this.cancel.equals(plan.cancel)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        @Override
        public final String toString() {
            return "Plan(show=" + this.show + ", cancel=" + this.cancel + ")";
        }

        @Override
        public final int hashCode() {
            return this.cancel.hashCode() + (this.show.hashCode() * 31);
        }
    }

    /**
     * Uses decimal steps of 1000, not 1024, and Locale.ROOT so the decimal separator is always a
     * dot: 999 gives 999 B, 1500 gives 1.5 KB, 2500000 gives 2.5 MB and 3200000000 gives 3.20 GB.
     * Negative values take the first branch and print as plain bytes.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1000) {
            return bytes + " B";
        }
        double kilobytes = bytes / 1000.0d;
        if (kilobytes < 1000.0d) {
            return String.format(Locale.ROOT, "%.1f KB", kilobytes);
        }
        double megabytes = kilobytes / 1000.0d;
        if (megabytes < 1000.0d) {
            return String.format(Locale.ROOT, "%.1f MB", megabytes);
        }
        return String.format(Locale.ROOT, "%.2f GB", megabytes / 1000.0d);
    }

    public static Plan buildPlan(List<Row> rows, Set<Long> shown, Set<Long> locallyDismissed) {
        ArrayList<Model> show = new ArrayList<>();
        ArrayList<Long> cancel = new ArrayList<>();
        // The map is sized from the row count with a floor of 16; it serves only to test which
        // shown ids still have a row.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(rows, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        Map<Long, Row> rowsById = new LinkedHashMap<>(capacity);
        // With duplicate ids the later row wins the map entry, but the loop below still visits
        // every row, so each duplicate produces its own Model.
        for (Row row : rows) {
            rowsById.put(Long.valueOf(row.id), row);
        }
        for (Row row : rows) {
            String status = row.status;
            long id = row.id;
            String peerName = row.peerName;
            String contentType = row.contentType;
            long totalBytes = row.totalBytes;
            String direction = row.direction;
            // dispatch on the hash codes of "failed", "complete" and "in_progress"
            int statusHash = status.hashCode();
            if (statusHash != -1281977283) {
                if (statusHash != -599445191) {
                    // In-progress rows ignore shown and locallyDismissed, so each one yields an
                    // ongoing Model.
                    if (statusHash == -753541113 && status.equals("in_progress")) {
                        long speed = row.speedBytesPerSec;
                        long transferred = row.transferredBytes;
                        String verb = direction.equals("sending") ? "Sending" : "Receiving";
                        String preposition = direction.equals("sending") ? "to" : "from";
                        // contentType is checked for file, then image, and anything else is
                        // labelled text.
                        String kind = Objects.equals(contentType, "file") ? "file" : Objects.equals(contentType, "image") ? "image" : "text";
                        // transferred bytes clamped to [0, total]
                        int percent = totalBytes > 0 ? (int) ((transferred < 0L ? 0L : transferred > totalBytes ? totalBytes : transferred) * 100 / totalBytes) : 0;
                        String progressText = formatBytes(transferred) + " of " + formatBytes(totalBytes);
                        // Speed is appended only when positive, giving text such as 1.5 KB of 3.0
                        // KB · 512 B/s.
                        if (speed > 0) {
                            progressText = progressText + " · " + formatBytes(speed) + "/s";
                        }
                        // The title reads verb, kind, preposition and peer, for example Receiving
                        // image from followed by peerName.
                        show.add(new Model(row.id, verb + ' ' + kind + ' ' + preposition + ' ' + peerName, progressText, Integer.valueOf(percent), true));
                    }
                } else if (status.equals("complete")) {
                    // Finished rows appear only while the id is in shown and not locally
                    // dismissed; a dismissed row still sits in rowsById, so its id is also kept
                    // out of the cancel list.
                    if (shown.contains(Long.valueOf(id)) && !locallyDismissed.contains(Long.valueOf(id))) {
                        // In this branch status is complete, so the verb is Sent or Received and
                        // the text is the formatted total size; the Failed path is not reached
                        // here.
                        boolean complete = row.status.equals("complete");
                        String verb = complete ? direction.equals("sending") ? "Sent" : "Received" : "Failed";
                        String preposition = direction.equals("sending") ? "to" : "from";
                        String kind = Objects.equals(contentType, "file") ? "file" : Objects.equals(contentType, "image") ? "image" : "text";
                        String resultText;
                        if (complete) {
                            resultText = formatBytes(totalBytes);
                        } else {
                            resultText = row.errorMessage;
                            if (resultText == null) {
                                resultText = "transfer failed";
                            }
                        }
                        show.add(new Model(row.id, verb + ' ' + kind + ' ' + preposition + ' ' + peerName, resultText, null, false));
                    }
                }
            } else if (status.equals("failed")) {
                if (shown.contains(Long.valueOf(id)) && !locallyDismissed.contains(Long.valueOf(id))) {
                    // Here complete is false, so the verb is Failed and the text is errorMessage,
                    // or transfer failed when that is null.
                    boolean complete = row.status.equals("complete");
                    String verb = complete ? direction.equals("sending") ? "Sent" : "Received" : "Failed";
                    String preposition = direction.equals("sending") ? "to" : "from";
                    String kind = Objects.equals(contentType, "file") ? "file" : Objects.equals(contentType, "image") ? "image" : "text";
                    String resultText = complete ? formatBytes(totalBytes) : row.errorMessage;
                    if (resultText == null) {
                        resultText = "transfer failed";
                    }
                    show.add(new Model(row.id, verb + ' ' + kind + ' ' + preposition + ' ' + peerName, resultText, null, false));
                }
            }
        }
        // Cancel ids follow the iteration order of shown; an id whose row is present is never
        // cancelled, whatever its status.
        for (Long shownId : shown) {
            long value = shownId.longValue();
            if (!rowsById.containsKey(Long.valueOf(value))) {
                cancel.add(Long.valueOf(value));
            }
        }
        return new Plan(show, cancel);
    }
}
