/*
 * Wraps a Throwable as a value: two Failures are equal when their exceptions are equal. hashCode
 * delegates to the exception, so a null exception makes hashCode throw NullPointerException.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object other) {
        if ((other instanceof Failure) && AppUtil.areEqual(this.exception, ((Failure)other).exception))
            return true;
        return false;
    }

    @Override
    public final int hashCode() { return this.exception.hashCode(); }

    @Override
    public final String toString() { return "Failure(" + this.exception + ')'; }
}
