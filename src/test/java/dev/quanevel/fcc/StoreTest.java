/*
 * Checks two PlatformHandler jobs: loading a batch of stored events for one transport context, and
 * handing font results to a callback through an executor. The first test fills EventStore's tables
 * inside one transaction, runs the handler over a ValueHolder that wraps the store, and checks the
 * event order, batch limit and metadata per event. The second test pauses the main looper to show
 * that callbacks wait for the executor's handler.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import app.handlers.PlatformHandler;
import events.EventStore;
import events.StoredEvent;
import fonts.CallbackExecutor;
import fonts.FontResult;
import transport.TransportContext;
import util.ValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event store batch load and the font retrieval callback. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Inserts one row from alternating column/value pairs and returns the new row id. Byte arrays
     * are stored as blobs; every other value is stored as its String.valueOf text, so priority 0
     * becomes "0". insertOrThrow throws SQLException when the insert fails.
     */
    private static long insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof byte[]) {
                values.put((String) pairs[i], (byte[]) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        return db.insertOrThrow(table, null, values);
    }

    /**
     * Adds an event row under the given context, with the name as transport_name and the name's
     * bytes in the platform charset as payload. The timestamps are fixed at 1 and 2.
     */
    private static long event(SQLiteDatabase db, long context, String name) {
        return insert(db, "events", "context_id", context, "transport_name", name, "timestamp_ms", 1, "uptime_ms", 2,
                "payload", name.getBytes());
    }

    @Test
    public void batchLoadsEventsInOrderWithMetadataUpToBatchSize() {
        EventStore store = new EventStore(RuntimeEnvironment.getApplication(), 3);
        // All rows go in through one transaction, and the callback receives the store's
        // SQLiteDatabase as its argument.
        store.inTransaction(argument -> {
            SQLiteDatabase db = (SQLiteDatabase) argument;
            long context = insert(db, "transport_contexts", "backend_name", "cct", "priority", 0);
            long first = event(db, context, "first");
            event(db, context, "second");
            long third = event(db, context, "third");
            event(db, context, "fourth");
            insert(db, "event_metadata", "event_id", first, "name", "country", "value", "NO");
            insert(db, "event_metadata", "event_id", third, "name", "sdk", "value", "35");
            insert(db, "event_metadata", "event_id", third, "name", "model", "value", "robo");
            return null;
        });
        // Loading for backend "cct", priority 0 gives the first three of the four events in
        // insertion order. The fourth is left out because the store was built with batch size 3.
        List<?> events = (List<?>) new PlatformHandler(new ValueHolder(null, store), new TransportContext("cct", 0), 0, false).execute();
        List<String> names = new ArrayList<>();
        for (Object item : events) {
            names.add(((StoredEvent) item).event.transportName);
        }
        assertEquals(List.of("first", "second", "third"), names);
        // Metadata rows are grouped per event: first has one entry, second an empty map rather
        // than null, and third has both of its entries.
        assertEquals(Map.of("country", "NO"), ((StoredEvent) events.get(0)).event.metadata);
        assertTrue(((StoredEvent) events.get(1)).event.metadata.isEmpty());
        assertEquals(Map.of("sdk", "35", "model", "robo"), ((StoredEvent) events.get(2)).event.metadata);

        // A context with no stored events gives an empty list, not null.
        Object unknown = new PlatformHandler(new ValueHolder(null, store), new TransportContext("other", 1), 0, false).execute();
        assertTrue(((List<?>) unknown).isEmpty());
    }

    @Test
    public void fontResultReachesItsCallbackOnTheExecutor() {
        List<Object> calls = new ArrayList<>();
        callbacks.FontCallback callback = new callbacks.FontCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                calls.add(typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                calls.add(reason);
            }
        };
        PlatformHandler fonts = new PlatformHandler(callback, new CallbackExecutor(new Handler(Looper.getMainLooper())), 0, false);
        // With the main looper paused, the posted callbacks wait in its queue until idle runs
        // them.
        shadowOf(Looper.getMainLooper()).pause();
        // Code 0 with a typeface reaches onTypefaceRetrieved; -3 reaches onTypefaceRequestFailed
        // with -3. Both run in the order they were posted.
        fonts.onFontRetrieved(new FontResult(0, Typeface.MONOSPACE));
        fonts.onFontRetrieved(new FontResult(-3, null));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Typeface.MONOSPACE, -3), calls);
    }
}
