// Stand-in for the Flutter engine's JSON method and message codecs.
package channel

import app.handlers.PlatformHandler
import errors.ChannelException
import errors.CodecException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

/** JSON text in UTF-8; null is no message. */
object JsonMessageCodec : MessageCodec {
    override fun encode(message: Any?): ByteBuffer? =
        if (message == null) null else ByteBuffer.wrap(JSONObject.wrap(message).toString().toByteArray())

    override fun decode(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        try {
            val value = JSONTokener(String(bytes)).nextValue()
            return if (value == JSONObject.NULL) null else value
        } catch (e: JSONException) {
            throw CodecException("Invalid JSON: " + e.message)
        }
    }
}

/** Calls are {"method", "args"}; a success is [result], an error [code, message, details]. */
object JsonCodec : CallCodec {
    override fun encodeCall(method: String, arguments: Any?): ByteBuffer =
        JsonMessageCodec.encode(JSONObject().put("method", method).put("args", JSONObject.wrap(arguments)))!!

    override fun decodeCall(message: ByteBuffer): PlatformHandler {
        val call = JsonMessageCodec.decode(message) as? JSONObject ?: throw CodecException("Invalid method call")
        try {
            val arguments = call.opt("args")
            return PlatformHandler(call.getString("method"), if (arguments == JSONObject.NULL) null else arguments, 20, false)
        } catch (e: JSONException) {
            throw CodecException("Invalid method call: " + e.message)
        }
    }

    override fun encodeSuccess(result: Any?): ByteBuffer =
        JsonMessageCodec.encode(JSONArray().put(JSONObject.wrap(result)))!!

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        JsonMessageCodec.encode(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))!!

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val array = JsonMessageCodec.decode(envelope) as? JSONArray ?: throw CodecException("Invalid envelope")
        val value = { i: Int -> array.opt(i).takeIf { it != JSONObject.NULL } }
        return when (array.length()) {
            1 -> value(0)
            3 -> throw ChannelException(array.getString(0), value(1) as String?, value(2))
            else -> throw CodecException("Invalid envelope: $array")
        }
    }
}
