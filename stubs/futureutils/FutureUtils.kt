// Stand-in for CameraX's future utilities.
package futureutils

import concurrent.PendingFuture
import futures.CompleterFuture

class CompletedFuture(value: Any?) : CompleterFuture(null) {
    init {
        set(value)
    }

    companion object {
        @JvmField val EMPTY: PendingFuture = CompletedFuture(null)
    }
}

fun interface FutureTransform {
    fun apply(input: Any?): PendingFuture
}
