package unnamed;

import java.util.List;

/** Finds the nearest of several delimiters in a text. */
public final class DelimiterMatcher {
    public final List delimiters;
    public final boolean ignoreCase;

    public DelimiterMatcher(List delimiters, boolean ignoreCase) {
        this.delimiters = delimiters;
        this.ignoreCase = ignoreCase;
    }

    /** {index, length} of the first delimiter found at or after start, the longest on a tie; null where none is. */
    public int[] find(CharSequence text, int start) {
        int[] found = null;
        if (start > text.length()) return null;
        for (Object delimiter : delimiters) {
            String other = (String) delimiter;
            int index = StringUtils.indexOf(text, other, start, ignoreCase);
            if (index >= 0 && (found == null || index < found[0] || index == found[0] && other.length() > found[1])) {
                found = new int[]{index, other.length()};
            }
        }
        return found;
    }
}
