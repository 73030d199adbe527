/*
 * Splits and joins the comma-separated lists kept in settings, such as the learned microphone
 * source order mic_src2.
 */
package unnamed;

import java.util.List;

public final class StringLists {

    /** The trimmed non-empty items; none for null or empty text. */
    public static String[] split(String text) {
        if (text == null || text.trim().isEmpty()) return new String[0];
        return text.trim().split("\\s*,\\s*");
    }

    public static String join(List<String> items) {
        return String.join(",", items);
    }
}
