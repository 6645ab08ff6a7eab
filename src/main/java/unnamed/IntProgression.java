/*
 * Yields ints from first, adding step each time, until the next value would pass last; a step of
 * zero is refused when the object is built.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The ints from first towards last, step apart; last is included when the steps reach it. */
public class IntProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            // This is kept as a long so that adding step can't wrap past the int range and restart
            // the loop. For example, first 2147483646, last 2147483647, step 1 gives two values
            // and then stops at 2147483648.
            private long next = first;

            @Override
            public boolean hasNext() {
                return step > 0 ? next <= last : next >= last;
            }

            @Override
            public Integer next() {
                if (!hasNext()) throw new NoSuchElementException();
                int value = (int) next;
                next += step;
                return value;
            }
        };
    }
}
