/*
 * Reads one column of a document's first row through the content resolver. The cursor is always
 * closed, and any failure becomes null with a logged warning.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/** Single-column lookups of a document's metadata. */
public final class CursorUtils {
    private CursorUtils() {
    }

    /** Returns the column's value of the document, or null when it is missing, null or the query fails. */
    public static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // If query returns a null cursor, this line throws and the catch below returns null.
            // Only the first row is ever read.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return null;
        } finally {
            // The cursor is still null when query itself threw, and closeCursor tolerates that.
            closeCursor(cursor);
        }
    }

    /** Closes a cursor that may be null; runtime failures pass, others are dropped. */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception ignored) {
            }
        }
    }
}
