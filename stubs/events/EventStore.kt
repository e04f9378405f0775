// Stand-in for the transport library's SQLite event store: its schema, transactions and cursor reads.
package events

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import encoding.Encoding
import transport.TransportContext
import transport.TransportEvent

fun interface StoreFunction {
    fun apply(argument: Any?): Any?
}

class StoredEvent(@JvmField val id: Long, @JvmField val context: TransportContext, @JvmField val event: TransportEvent)

data class MetadataEntry(@JvmField val key: String, @JvmField val value: String)

class StoreConfig(@JvmField val loadBatchSize: Int)

class EventStore(context: Context, loadBatchSize: Int) : SQLiteOpenHelper(context, "events.db", null, 1) {
    @JvmField val config = StoreConfig(loadBatchSize)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, " +
            "timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, payload_encoding TEXT, payload BLOB NOT NULL, " +
            "code INTEGER, inline BOOLEAN NOT NULL DEFAULT 1, FOREIGN KEY (context_id) REFERENCES transport_contexts(_id))")
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL, " +
            "value TEXT NOT NULL, FOREIGN KEY (event_id) REFERENCES events(_id))")
    }

    /**
     * Does nothing, so a database from an older schema version keeps its old tables; the transport
     * library migrates its schema between versions.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Runs [function] on the database in one transaction, committed when it returns. */
    fun inTransaction(function: StoreFunction): Any? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            return function.apply(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        @JvmField val DEFAULT_ENCODING = Encoding("proto")

        /** The stored id of the context, or null when it has none. */
        @JvmStatic
        fun getContextId(db: SQLiteDatabase, context: TransportContext): Long? =
            withCursor(db.query("transport_contexts", arrayOf("_id"), "backend_name = ? AND priority = ?",
                arrayOf(context.backendName, context.priority.toString()), null, null, null)) {
                val cursor = it as Cursor
                if (cursor.moveToNext()) cursor.getLong(0) else null
            } as Long?

        /** Applies [function] to the cursor and closes it. */
        @JvmStatic
        fun withCursor(cursor: Cursor, function: StoreFunction): Any? = cursor.use { function.apply(it) }
    }
}
