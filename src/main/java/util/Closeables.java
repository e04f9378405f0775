/*
 * A closing helper for failure paths, so that a close error never hides the exception that caused
 * the failure.
 */
package util;

import java.io.Closeable;

public final class Closeables {
    private Closeables() {
    }

    /** Closes the stream after a failure, keeping the failure primary and the close failure suppressed. */
    public static void closeSuppressed(Closeable closeable, Throwable primary) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // primary must be non-null, because the close error is attached to it and not thrown.
            primary.addSuppressed(closeError);
        }
    }
}
