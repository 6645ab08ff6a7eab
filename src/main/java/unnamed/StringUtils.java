package unnamed;

public abstract class StringUtils {
    public static void requireNonNegativeLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
    }

    /** Index of the first match of other at or after start, or -1. */
    public static int indexOf(CharSequence text, String other, int start, boolean ignoreCase) {
        String string = text.toString();
        for (int i = Math.max(start, 0); i <= string.length() - other.length(); i++) {
            if (string.regionMatches(ignoreCase, i, other, 0, other.length())) return i;
        }
        return -1;
    }

    /** Drops the white space at both ends. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }
}
