/*
 * Returns a Collection's size, or 10 for any other Iterable, whose size cannot be read without
 * iterating it.
 */
package unnamed;

import java.util.Collection;

public abstract class CollectionUtils extends ListUtils {
    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
