// Stand-in for the Flutter engine's standard message and method codec: little-endian values behind one-byte type tags.
package channel

import app.handlers.PlatformHandler
import errors.ChannelException
import errors.CodecException
import java.io.ByteArrayOutputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object StandardCodec : CallCodec, MessageCodec {
    private const val NULL = 0
    private const val TRUE = 1
    private const val FALSE = 2
    private const val INT = 3
    private const val LONG = 4
    private const val DOUBLE = 6
    private const val STRING = 7
    private const val BYTES = 8
    private const val LIST = 12
    private const val MAP = 13

    private class Writer : ByteArrayOutputStream() {
        fun bytes(value: Long, count: Int) = repeat(count) { write((value shr (8 * it)).toInt()) }

        /** Sizes below 254 take one byte; 254 marks a 16-bit size, 255 a 32-bit one. */
        fun size(size: Int) = when {
            size < 254 -> write(size)
            size <= 0xffff -> { write(254); bytes(size.toLong(), 2) }
            else -> { write(255); bytes(size.toLong(), 4) }
        }

        fun blob(data: ByteArray) {
            size(data.size)
            write(data, 0, data.size)
        }

        fun value(value: Any?): Writer {
            when (value) {
                null -> write(NULL)
                is Boolean -> write(if (value) TRUE else FALSE)
                is Int, is Short, is Byte -> { write(INT); bytes((value as Number).toLong(), 4) }
                is Long -> { write(LONG); bytes(value, 8) }
                is Float, is Double -> {
                    write(DOUBLE)
                    while (size() % 8 != 0) write(0)
                    bytes(java.lang.Double.doubleToLongBits((value as Number).toDouble()), 8)
                }
                is CharSequence -> { write(STRING); blob(value.toString().toByteArray()) }
                is ByteArray -> { write(BYTES); blob(value) }
                is List<*> -> { write(LIST); size(value.size); value.forEach { value(it) } }
                is Map<*, *> -> { write(MAP); size(value.size); value.forEach { (k, v) -> value(k); value(v) } }
                else -> throw IllegalArgumentException("Unsupported value: $value")
            }
            return this
        }

        fun buffer(): ByteBuffer = ByteBuffer.wrap(toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun ByteBuffer.size(): Int = when (val size = get().toInt() and 0xff) {
        254 -> short.toInt() and 0xffff
        255 -> int
        else -> size
    }

    private fun ByteBuffer.blob(): ByteArray = ByteArray(size()).also { get(it) }

    private fun ByteBuffer.value(): Any? = when (val type = get().toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> int
        LONG -> long
        DOUBLE -> {
            position((position() + 7) / 8 * 8)
            double
        }
        STRING -> String(blob())
        BYTES -> blob()
        LIST -> ArrayList<Any?>().also { list -> repeat(size()) { list.add(value()) } }
        MAP -> HashMap<Any?, Any?>().also { map -> repeat(size()) { map[value()] = value() } }
        else -> throw CodecException("Message corrupted: unknown type $type")
    }

    /** Reads the whole message; a short one or one with bytes left over is corrupted. */
    private fun <T> read(message: ByteBuffer, reader: ByteBuffer.() -> T): T {
        message.order(ByteOrder.LITTLE_ENDIAN)
        val result = try {
            message.reader()
        } catch (e: BufferUnderflowException) {
            throw CodecException("Message corrupted: too short")
        }
        if (message.hasRemaining()) throw CodecException("Message corrupted: bytes left over")
        return result
    }

    override fun encode(message: Any?): ByteBuffer? = if (message == null) null else Writer().value(message).buffer()

    override fun decode(message: ByteBuffer?): Any? = message?.let { read(it) { value() } }

    override fun encodeCall(method: String, arguments: Any?): ByteBuffer = Writer().value(method).value(arguments).buffer()

    override fun decodeCall(message: ByteBuffer): PlatformHandler = read(message) {
        val method = value() as? String ?: throw CodecException("Method call corrupted")
        PlatformHandler(method, value(), 20, false)
    }

    override fun encodeSuccess(result: Any?): ByteBuffer = Writer().apply { write(0) }.value(result).buffer()

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        Writer().apply { write(1) }.value(code).value(message).value(details).buffer()

    override fun decodeEnvelope(envelope: ByteBuffer): Any? = read(envelope) {
        when (get().toInt()) {
            0 -> value()
            1 -> {
                val code = value() as String
                val message = value() as String?
                val details = value()
                throw ChannelException(code, message, details)
            }
            else -> throw CodecException("Envelope corrupted")
        }
    }
}
