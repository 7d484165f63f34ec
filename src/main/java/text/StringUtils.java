/*
 * String joining helpers used by TakeLatestTask and TransitionValues.
 */
package text;

public final class StringUtils {
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** Appends line and a newline to text. */
    public static String appendLine(String text, String line) {
        return text + line + "\n";
    }
}
