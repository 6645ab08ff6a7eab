/*
 * Immutable pair of two values, compared field by field with areEqual and printed as (first,
 * second); a null field hashes as 0.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;

    public final Object second;

    public Pair(Serializable first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Pair)) return false;
        if (!AppUtil.areEqual(this.first, ((Pair)other).first))
            return false;
        if (!AppUtil.areEqual(this.second, ((Pair)other).second))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, first null and second "a" hash to 0 * 31 + 97 = 97.
        return (this.first == null ? 0 : this.first.hashCode()) * 31 + (this.second != null ? this.second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
