// Stand-in for the transport library's event builder.
package internal

import transport.TransportEvent

class EventBuilder(private val event: TransportEvent) {
    private val metadata = LinkedHashMap(event.metadata)

    fun addMetadata(key: String, value: String) = apply { metadata[key] = value }

    fun build() = TransportEvent(event.transportName, event.timestampMs, event.uptimeMs, event.encoding, event.payload, event.code, metadata)
}
