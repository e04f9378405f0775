// Stand-in for the font loading library's result, callback executor and failure runnable.
package fonts

import android.graphics.Typeface
import android.os.Handler
import callbacks.FontCallback
import java.util.concurrent.Executor

class FontResult(@JvmField val result: Int, @JvmField val typeface: Typeface?)

/** Runs callbacks on the handler's thread. */
class CallbackExecutor(private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

class FailureRunnable(private val callback: FontCallback, private val code: Int) : Runnable {
    override fun run() = callback.onTypefaceRequestFailed(code)
}
