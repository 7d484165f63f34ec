/*
 * Wraps a Spec type whose text form always reports a send action with read permission granted and
 * a chooser, printing null for the MIME and the label.
 */
package io.brasarix.desktop;

public final class ShareIntentPolicy {

    public static final class Spec {

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Spec)) return false;
            // A Spec keeps no field values, so comparing two distinct specs fails.
            throw null;
        }

        @Override public int hashCode() {
            // A Spec keeps no field values to hash.
            throw null;
        }

        @Override public String toString() {
            // The MIME and label slots hold the literal null, so every Spec prints the same text.
            return "Spec(action=android.intent.action.SEND, mime=" + null +
                ", label=" + null +
                ", grantReadPermission=true, useChooser=true)";
        }
    }
}
