// Stand-in for the Flutter engine's keyboard manager: hands each key event to its responders.
package keyboard

import android.view.KeyEvent
import core.BasicChannel
import keys.ChannelResponder
import keys.KeyEventSource
import keys.PrimaryResponder
import keys.Responder

class KeyboardManager(channel: BasicChannel, private val unhandled: (KeyEvent) -> Unit) : KeyEventSource {
    @JvmField val responders: Array<Responder> = arrayOf(PrimaryResponder(), ChannelResponder(channel))

    /** An event that no responder handled goes back to the activity. */
    override fun handleEvent(event: KeyEvent) {
        var answers = 0
        var handled = false
        for (responder in responders) responder.handleEvent(event) {
            handled = handled || it
            if (++answers == responders.size && !handled) unhandled(event)
        }
    }
}
