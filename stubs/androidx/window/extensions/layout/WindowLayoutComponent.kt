// Stand-in for the device's window layout component: keeps its listeners and calls them with layout info.
package androidx.window.extensions.layout

import android.app.Activity
import java.util.function.Consumer

class WindowLayoutInfo(@JvmField val displayFeatures: List<Any>)

class WindowLayoutComponent {
    private val listeners = LinkedHashMap<Consumer<WindowLayoutInfo>, Activity>()

    fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<WindowLayoutInfo>) {
        listeners[consumer] = activity
    }

    fun removeWindowLayoutInfoListener(consumer: Consumer<WindowLayoutInfo>) {
        listeners.remove(consumer)
    }

    /** Sends the layout of [activity]'s window to its listeners. */
    fun report(activity: Activity, info: WindowLayoutInfo) =
        listeners.filterValues { it === activity }.keys.forEach { it.accept(info) }
}
