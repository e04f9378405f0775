// Stand-in for pieces of the Flutter engine (system channel handlers, basic message channel, checks) and of the libraries that share its multi-role tuple.
package core

import android.content.Context
import android.database.Cursor
import android.util.Log
import android.util.Size
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.handlers.PlatformHandler
import camera.CameraInfo
import camera.UseCaseConfig
import channel.CallHandler
import channel.MessageCodec
import channel.MessageHandler
import channel.ReplyHandler
import encoding.Encoding
import events.EventStore
import events.StoreFunction
import events.StoredEvent
import messaging.Messenger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.MethodResult
import platform.SystemUiOverlay
import transport.TransportContext
import transport.TransportEvent

/**
 * The engine's handler of a system channel, by [mode]: 10 flutter/platform (delegate: the activity),
 * 17 flutter/textinput (delegate: the text input handler), 8 flutter/localization (delegate: a context).
 */
class ChannelHandler(@JvmField val mode: Int, @JvmField val owner: PlatformHandler) : CallHandler {
    @JvmField var delegate: Any? = null

    override fun onMethodCall(call: PlatformHandler, result: MethodResult) {
        when (mode) {
            10 -> platform(call, result)
            17 -> {
                val input = delegate as PlatformHandler
                val view = input.secondary as View
                val manager = input.primary as InputMethodManager
                when (call.primary) {
                    "TextInput.show" -> {
                        manager.showSoftInput(view, 0)
                        result.success(null)
                    }
                    "TextInput.hide" -> {
                        manager.hideSoftInputFromWindow(view.windowToken, 0)
                        result.success(null)
                    }
                    "TextInput.setEditingState" -> {
                        val state = call.secondary as JSONObject
                        result.success(PlatformHandler.editingState(state.getString("text"), state.getInt("selectionBase"),
                            state.getInt("selectionExtent"), state.getInt("composingBase"), state.getInt("composingExtent")))
                    }
                    else -> result.notImplemented()
                }
            }
            else -> when (call.primary) {
                "Localization.getStringResource" -> {
                    val context = delegate as Context
                    val id = context.resources.getIdentifier(call.argument("key") as String, "string", context.packageName)
                    result.success(if (id == 0) null else context.getString(id))
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun platform(call: PlatformHandler, result: MethodResult) {
        val window = (delegate as android.app.Activity).window
        try {
            when (call.primary) {
                "SystemChrome.setEnabledSystemUIOverlays" -> {
                    val overlays = PlatformHandler.parseOverlays(owner, call.secondary as JSONArray)
                    var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    if (SystemUiOverlay.TOP_OVERLAYS !in overlays) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
                    if (SystemUiOverlay.BOTTOM_OVERLAYS !in overlays) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    window.decorView.systemUiVisibility = flags
                }
                "SystemChrome.setSystemUIOverlayStyle" -> {
                    val style = PlatformHandler.parseSystemChromeStyle(owner, call.secondary as JSONObject)
                    (style.first as Int?)?.let { window.statusBarColor = it }
                    (style.fourth as Int?)?.let { window.navigationBarColor = it }
                }
                else -> return result.notImplemented()
            }
            result.success(null)
        } catch (e: JSONException) {
            result.error("error", e.message, null)
        } catch (e: NoSuchFieldException) {
            result.error("error", e.message, null)
        }
    }
}

/** A basic message channel: messages both ways through [codec]. */
class BasicChannel(@JvmField val messenger: Messenger, @JvmField val name: String, @JvmField val codec: MessageCodec) {
    fun setMessageHandler(handler: MessageHandler) = messenger.setMessageHandler(name, PlatformHandler(handler, this, 18, false))

    fun send(message: Any?, reply: ReplyHandler?) =
        messenger.send(name, codec.encode(message)) { reply?.reply(codec.decode(it)) }
}

object Checks {
    /** Reports an argument of a type that no reader knows. */
    @JvmStatic
    fun unexpected() {
        Log.e("Checks", "Unexpected argument type")
    }

    @JvmStatic
    fun missing(message: String) {
        Log.e("Checks", message)
    }
}

/**
 * A multi-role tuple, by [mode]: 8 reads event rows of the [third] context into stored events of the
 * [first] store's [second] list; 0 holds values, and [resolve] gives a camera's ([first]) output sizes
 * within a sensor size ([second]).
 */
class Tuple @JvmOverloads constructor(
    @JvmField val first: Any?,
    @JvmField val second: Any? = null,
    @JvmField val third: Any? = null,
    @JvmField val mode: Int = 0
) : StoreFunction {
    override fun apply(argument: Any?): Any? {
        val cursor = argument as Cursor
        @Suppress("UNCHECKED_CAST")
        val list = second as MutableList<Any>
        while (cursor.moveToNext()) {
            val encoding = if (cursor.isNull(4)) EventStore.DEFAULT_ENCODING else Encoding(cursor.getString(4))
            val event = TransportEvent(cursor.getString(1), cursor.getLong(2), cursor.getLong(3), encoding,
                cursor.getBlob(5), if (cursor.isNull(6)) null else cursor.getInt(6), emptyMap())
            list.add(StoredEvent(cursor.getLong(0), third as TransportContext, event))
        }
        return null
    }

    /** Sizes of the config's input format that fit the sensor, largest first. */
    fun resolve(config: UseCaseConfig): List<Size> {
        val sensor = second as Size?
        return (first as CameraInfo).outputSizes[config.getInputFormat()].orEmpty()
            .filter { sensor == null || (it.width <= sensor.width && it.height <= sensor.height) }
            .sortedByDescending { it.width * it.height }
    }
}
