// Stand-in for the transport library's metadata reader: rows (event_id, name, value) into sets by event id.
package metadata

import android.database.Cursor
import events.MetadataEntry
import events.StoreFunction

class MetadataCollector(private val map: MutableMap<Any?, Any?>) : StoreFunction {
    override fun apply(argument: Any?): Any? {
        val cursor = argument as Cursor
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val entries = map.getOrPut(cursor.getLong(0)) { HashSet<MetadataEntry>() } as MutableSet<MetadataEntry>
            entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
        }
        return null
    }
}
