// Stand-in for the coroutine library's system properties and main dispatcher loader.
package internals

import android.os.Handler
import android.os.Looper
import mainhandler.HandlerDispatcher

object SystemProps {
    @JvmField val marker = 0
}

object MainLoader {
    /** The main thread's dispatcher. */
    @JvmField val dispatcher: HandlerDispatcher? = HandlerDispatcher(Handler(Looper.getMainLooper()))
}
