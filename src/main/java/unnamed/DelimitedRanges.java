/*
 * Iterates a text as IntRanges that lie between delimiter matches, starting at startIndex. Each
 * next asks the DelimiterMatcher for the nearest match from searchFrom. The range ends just before
 * that match, and the next one starts right after it. When no match remains, or the limit is
 * reached, a last range runs to the end of the text and iteration stops.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The IntRanges of the text between delimiter matches; a limit above 0 caps how many. */
public final class DelimitedRanges implements IteratorSource {
    public final CharSequence text;
    public final int startIndex;
    public final int limit;
    public final DelimiterMatcher matcher;

    public DelimitedRanges(CharSequence text, int startIndex, int limit, DelimiterMatcher matcher) {
        this.text = text;
        this.startIndex = startIndex;
        this.limit = limit;
        this.matcher = matcher;
    }

    @Override
    public Iterator iterator() {
        return new Iterator<IntRange>() {
            private int start = startIndex;
            private int searchFrom = startIndex;
            private int count;
            private boolean done;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public IntRange next() {
                if (done) throw new NoSuchElementException();
                // With limit 2, the first call raises count to 1 and searches. The second call
                // sees count 2 >= 2, skips the search and returns the rest of the text, so at most
                // 2 ranges come out.
                int[] match = limit > 0 && ++count >= limit ? null : matcher.find(text, searchFrom);
                if (match == null) {
                    done = true;
                    return new IntRange(start, text.length() - 1, 1);
                }
                IntRange range = new IntRange(start, match[0] - 1, 1);
                start = match[0] + match[1];
                // An empty match would be found again at the same index, so the next search starts
                // one character later. Without this, the same empty match would repeat forever.
                searchFrom = start + (match[1] == 0 ? 1 : 0);
                return range;
            }
        };
    }
}
