// Stand-in for the coroutine library's delay providers and dispatcher registry.
package dispatch

import scheduling.Scheduler

/** Something that can run work after a delay. */
interface DelayProvider

/** The default executor, used when the main dispatcher does not provide delays. */
object FallbackExecutor : DelayProvider

object DispatcherRegistry {
    @JvmField val scheduler = Scheduler()
}
