// Stand-in for a library's failure report: logs the failure; the caller returns.
package failures

import android.util.Log

object Failures {
    @JvmStatic
    fun fail(message: String) {
        Log.e("Failures", message)
    }
}
