// Stand-in for the Flutter engine's method results and system channel values.
package platform

import app.channel.PickerCallback
import app.handlers.PlatformHandler
import channel.PlatformChannel
import messaging.BinaryReply

/** Answers one method call through the codec of the channel that [target] serves; not implemented is no reply. */
class MethodResult(@JvmField val mode: Int, @JvmField val target: Any, @JvmField val reply: BinaryReply) : PickerCallback {
    private val codec get() = ((target as PlatformHandler).secondary as PlatformChannel).codec

    override fun success(result: Any?) = reply.reply(codec.encodeSuccess(result))

    override fun error(code: String, message: String?, details: Any?) =
        reply.reply(codec.encodeErrorEnvelope(code, message, details))

    fun notImplemented() = reply.reply(null)
}

enum class SystemUiOverlay(private val value: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    companion object {
        @JvmStatic
        @Throws(NoSuchFieldException::class)
        fun fromValue(value: String) = values().firstOrNull { it.value == value } ?: throw NoSuchFieldException("No such SystemUiOverlay: $value")
    }
}

enum class Brightness(private val value: String) {
    LIGHT("Brightness.light"),
    DARK("Brightness.dark");

    companion object {
        @JvmStatic
        @Throws(NoSuchFieldException::class)
        fun fromValue(value: String) = values().firstOrNull { it.value == value } ?: throw NoSuchFieldException("No such Brightness: $value")
    }
}

/** A settings message waiting for Dart's reply. */
class ConfigEntry(@JvmField val generation: Int)
