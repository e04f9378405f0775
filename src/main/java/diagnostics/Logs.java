/*
 * Sends warning messages to the Android log under one fixed tag.
 */
package diagnostics;

import android.util.Log;

public final class Logs {
    private Logs() {
    }

    public static void warn(String message) {
        Log.w("SAF", message);
    }
}
