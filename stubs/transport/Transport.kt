// Stand-in for the transport library's context and event.
package transport

import encoding.Encoding
import internal.EventBuilder

/**
 * The library's priority is an enum; here, an Int.
 */
class TransportContext(@JvmField val backendName: String, @JvmField val priority: Int)

class TransportEvent(
    @JvmField val transportName: String,
    @JvmField val timestampMs: Long,
    @JvmField val uptimeMs: Long,
    @JvmField val encoding: Encoding,
    @JvmField val payload: ByteArray,
    @JvmField val code: Int?,
    @JvmField val metadata: Map<String, String>
) {
    fun toBuilder() = EventBuilder(this)
}
