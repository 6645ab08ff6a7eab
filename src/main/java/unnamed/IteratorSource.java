/*
 * Supplies an Iterator; IterableAdapter turns one into an Iterable.
 */
package unnamed;

import java.util.Iterator;

public interface IteratorSource {
    public abstract Iterator iterator();
}
