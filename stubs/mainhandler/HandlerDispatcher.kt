// Stand-in for the coroutine library's Android main handler dispatcher.
package mainhandler

import android.os.Handler
import dispatch.DelayProvider

/** Posts work to [handler]; [sibling] is its immediate variant. */
class HandlerDispatcher(@JvmField val handler: Handler, @JvmField val immediate: Boolean) : DelayProvider {
    @JvmField val sibling: HandlerDispatcher? = if (immediate) null else HandlerDispatcher(handler, true)
}
