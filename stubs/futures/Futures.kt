// Stand-in for CameraX's future adapter: futures that complete once and run their listeners, and their completers.
package futures

import concurrent.PendingFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

open class CompleterFuture(@JvmField val completer: FutureCompleter?) : PendingFuture {
    private var done = false
    private var value: Any? = null
    private var error: Throwable? = null
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    val isDone get() = synchronized(this) { done }

    /** The value; a failed future throws ExecutionException. */
    fun get(): Any? = synchronized(this) {
        // An unfinished future throws here instead of blocking until it completes, as Future.get
        // does.
        check(done) { "Future is not complete" }
        error?.let { throw ExecutionException(it) }
        value
    }

    fun set(value: Any?) = complete(value, null)

    fun setException(error: Throwable) = complete(null, error)

    private fun complete(value: Any?, error: Throwable?): Boolean {
        val waiting = synchronized(this) {
            if (done) return false
            done = true
            this.value = value
            this.error = error
            ArrayList(listeners).also { listeners.clear() }
        }
        waiting.forEach { (listener, executor) -> executor.execute(listener) }
        return true
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (!done) return run { listeners.add(listener to executor) }
        }
        executor.execute(listener)
    }
}

class CancellationFuture : CompleterFuture(null)

class FutureCompleter {
    @JvmField var future: CompleterFuture? = null
    @JvmField var cancellationFuture: CancellationFuture? = null
    @JvmField var tag: Any? = null

    fun set(value: Any?) = future?.set(value) ?: false

    fun setException(error: Throwable) = future?.setException(error) ?: false
}

fun interface FutureResolver {
    /** Starts the work that completes [completer]; returns a label for it. */
    fun attachCompleter(completer: FutureCompleter): Any
}
