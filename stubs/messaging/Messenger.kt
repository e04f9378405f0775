// Stand-in for the Flutter engine's binary messenger: carries messages in process between the platform handlers and the Dart side (the launcher and the tests).
package messaging

import channel.BinaryHandler
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

/** A reply to a message that the platform sent to Dart. */
interface MessageReply : channel.ReplyHandler

class Messenger {
    /** Platform handlers by channel, for messages from Dart. */
    @JvmField val handlers = HashMap<String, BinaryHandler>()
    private val dartHandlers = HashMap<String, BinaryHandler>()
    /** Messages sent to a channel that Dart does not listen on yet wait here, as the engine's channel buffers do. */
    private val pending = LinkedHashMap<String, MutableList<Pair<ByteBuffer?, BinaryReply>>>()

    fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart to platform; a channel with no handler answers null. */
    fun dispatch(channel: String, message: ByteBuffer?, reply: BinaryReply) {
        val handler = handlers[channel] ?: return reply.reply(null)
        handler.handleMessage(message?.order(ByteOrder.LITTLE_ENDIAN), reply)
    }

    /** Platform to Dart. */
    fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?) {
        val answer = reply ?: BinaryReply {}
        val handler = dartHandlers[channel]
        // Waiting messages pile up without limit here, whereas Flutter's channel buffers keep one
        // message per channel by default and drop the oldest.
        if (handler == null) pending.getOrPut(channel) { ArrayList() }.add(message to answer)
        else handler.handleMessage(message?.order(ByteOrder.LITTLE_ENDIAN), answer)
    }

    /** The Dart side starts listening on a channel and gets what waited for it. */
    fun setDartHandler(channel: String, handler: BinaryHandler) {
        dartHandlers[channel] = handler
        pending.remove(channel)?.forEach { (message, reply) -> handler.handleMessage(message, reply) }
    }
}
