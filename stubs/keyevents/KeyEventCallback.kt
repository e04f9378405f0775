// Stand-in for the Flutter engine's key event callback.
package keyevents

fun interface KeyEventCallback {
    fun onKeyEventHandled(handled: Boolean)
}
