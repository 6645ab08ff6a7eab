/*
 * Makes an IteratorSource usable in for-each loops, asking it for an iterator on each call.
 */
package unnamed;

import java.util.Iterator;

public final class IterableAdapter implements Iterable {
    public final IteratorSource source;

    public IterableAdapter(IteratorSource src) { this.source = src; }

    @Override
    public final Iterator iterator() { return source.iterator(); }
}
