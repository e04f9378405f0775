// Stand-in for the coroutine library's Android main handler dispatcher.
package mainhandler

import android.os.Handler
import dispatch.DelayProvider

/** Posts work to [handler]. */
class HandlerDispatcher(@JvmField val handler: Handler) : DelayProvider
