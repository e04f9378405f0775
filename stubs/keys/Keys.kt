// Stand-in for the Flutter engine's key responders.
package keys

import android.view.KeyEvent
import app.channel.PluginHandler
import core.BasicChannel
import keyevents.KeyEventCallback
import org.json.JSONObject

/** Something that takes the activity's key events. */
interface KeyEventSource {
    fun handleEvent(event: KeyEvent)
}

interface Responder {
    fun handleEvent(event: KeyEvent, callback: KeyEventCallback)
}

/** Keeps the keys held down: physical key to logical key; down adds, up removes. */
class PrimaryResponder : Responder {
    @JvmField val pressedKeys = LinkedHashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent, callback: KeyEventCallback) {
        val physical = (if (event.scanCode != 0) event.scanCode else event.keyCode).toLong()
        when (event.action) {
            KeyEvent.ACTION_DOWN -> pressedKeys[physical] = event.keyCode.toLong()
            KeyEvent.ACTION_UP -> pressedKeys.remove(physical)
        }
        callback.onKeyEventHandled(false)
    }
}

/** Sends each key event to Dart on flutter/keyevent; Dart's reply tells whether it handled it. */
class ChannelResponder(private val channel: BasicChannel) : Responder {
    override fun handleEvent(event: KeyEvent, callback: KeyEventCallback) {
        val message = JSONObject()
            .put("type", if (event.action == KeyEvent.ACTION_UP) "keyup" else "keydown")
            .put("keymap", "android")
            .put("keyCode", event.keyCode)
            .put("scanCode", event.scanCode)
            .put("metaState", event.metaState)
            .put("codePoint", event.unicodeChar)
        channel.send(message, PluginHandler(0, PluginHandler(0, callback)))
    }
}
