// Stand-in for the Flutter engine's method, event and message channel interfaces and the method channel.
package channel

import app.handlers.PlatformHandler
import messaging.BinaryReply
import messaging.Messenger
import platform.MethodResult
import java.nio.ByteBuffer

interface CallHandler {
    fun onMethodCall(call: PlatformHandler, result: MethodResult)
}

fun interface ReplyHandler {
    fun reply(reply: Any?)
}

interface MessageHandler {
    fun onMessage(message: Any?, reply: ReplyHandler)
}

fun interface EventSink {
    fun success(event: Any?)
}

interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel()
}

fun interface BinaryHandler {
    fun handleMessage(message: ByteBuffer?, reply: BinaryReply)
}

interface MessageCodec {
    fun encode(message: Any?): ByteBuffer?
    fun decode(message: ByteBuffer?): Any?
}

/** A method codec: calls one way, success and error envelopes the other. */
interface CallCodec {
    fun encodeCall(method: String, arguments: Any?): ByteBuffer
    /** The call as a handler whose primary is the method and whose secondary is the arguments. */
    fun decodeCall(message: ByteBuffer): PlatformHandler
    fun encodeSuccess(result: Any?): ByteBuffer
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer
    fun encodeError(message: String?, details: Any?): ByteBuffer = encodeErrorEnvelope("error", message, details)
    /** The success value; an error envelope throws [errors.ChannelException]. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}

class PlatformChannel(@JvmField val messenger: Messenger, @JvmField val name: String, @JvmField val codec: CallCodec) {
    @JvmField var handler: CallHandler? = null

    fun setHandler(handler: CallHandler?) {
        this.handler = handler
        messenger.setMessageHandler(name, handler?.let { PlatformHandler(it, this, 19, false) })
    }

    /** Serves the channel as an event channel: listen and cancel calls reach [handler], its events go to Dart. */
    fun setStreamHandler(handler: StreamHandler) = setHandler(object : CallHandler {
        override fun onMethodCall(call: PlatformHandler, result: MethodResult) = when (call.primary) {
            "listen" -> {
                handler.onListen(call.secondary) { event -> messenger.send(name, codec.encodeSuccess(event), null) }
                result.success(null)
            }
            "cancel" -> {
                handler.onCancel()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    })
}
