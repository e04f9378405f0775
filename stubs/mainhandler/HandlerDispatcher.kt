// Stand-in for the coroutine library's Android main handler dispatcher.
package mainhandler

import android.os.Handler
import dispatch.DelayProvider

/** Posts work to [handler]; [immediate] marks the variant that runs at once when already on its thread. */
class HandlerDispatcher(@JvmField val handler: Handler, @JvmField val immediate: Boolean) : DelayProvider
