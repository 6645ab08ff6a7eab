/*
 * Unchecked exception with an optional message, thrown like any RuntimeException.
 */
package unnamed;

public final class AppException extends RuntimeException {
    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }
}
