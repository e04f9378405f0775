// Stand-in for a listenable future.
package concurrent

import java.util.concurrent.Executor

interface PendingFuture {
    fun addListener(listener: Runnable, executor: Executor)
}
