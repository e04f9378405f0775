// Stand-in for library pieces: a task runnable and a registry.
package util

import android.graphics.Typeface
import callbacks.FontCallback

/** Mode 2 hands a retrieved typeface to a font callback. */
class TaskRunnable(@JvmField val mode: Int, private val callback: Any, private val value: Any?) : Runnable {
    override fun run() {
        if (mode == 2) (callback as FontCallback).onTypefaceRetrieved(value as Typeface?)
    }
}

class Registry
