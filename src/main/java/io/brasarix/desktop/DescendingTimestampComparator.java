/*
 * Reverses natural Long order by comparing the second pair's second value against the first.
 */
package io.brasarix.desktop;

import java.util.Comparator;

/** Orders pairs by their Long value, largest first; null values sort last. */
public final class DescendingTimestampComparator<T> implements Comparator {
    @Override
    public final int compare(Object o, Object o1) {
        Comparable second = (Long) ((kotlin.Pair) o1).getSecond();
        Long first = (Long) ((kotlin.Pair) o).getSecond();
        // Reference equality returns 0 when both values are null or the same boxed Long.
        if (second == first) {
            return 0;
        }
        if (second == null) {
            return -1;
        }
        if (first == null) {
            return 1;
        }
        // Comparing 5 with 9 gives 9.compareTo(5) > 0, so the pair holding 9 comes first.
        return second.compareTo(first);
    }
}
