/*
 * Pairs a view with a map of captured values and a list of targeted transitions. Equality needs
 * the same view instance and equal value maps, and targetedTransitions is not compared. hashCode
 * uses the same two parts, as values.hashCode() + 31 × view.hashCode(), so it agrees with equals.
 */
package ui.transition;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import text.StringUtils;

public final class TransitionValues {
    public final HashMap values = new HashMap();
    public final ArrayList targetedTransitions = new ArrayList();
    public final View view;

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TransitionValues)) {
            return false;
        }
        TransitionValues transitionValues = (TransitionValues) obj;
        return this.view == transitionValues.view && this.values.equals(transitionValues.values);
    }

    @Override
    public final int hashCode() {
        return this.values.hashCode() + (this.view.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // The output has a header with the identity hash, a view line and a values heading, then
        // one indented "key: value" line for each map entry.
        String m = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        String appendLine = StringUtils.appendLine(m + "    view = " + this.view + "\n", "    values:");
        for (String str : (Set<String>) this.values.keySet()) {
            appendLine = appendLine + "    " + str + ": " + this.values.get(str) + "\n";
        }
        return appendLine;
    }
}
