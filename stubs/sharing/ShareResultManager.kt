// Stand-in for the share plugin's result manager: one pending share result, answered when the sheet closes.
package sharing

import android.content.Intent
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import embedding.BaseActivity
import platform.MethodResult
import share.Sharer
import java.util.concurrent.atomic.AtomicBoolean

class ShareResultManager : BaseActivity.ActivityResultListener {
    @JvmField val available = AtomicBoolean(true)
    @JvmField var pendingResult: MethodResult? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != Sharer.REQUEST_CODE) return false
        if (available.compareAndSet(false, true)) {
            pendingResult?.success(SharePlusPendingIntent.result)
            pendingResult = null
        }
        return true
    }
}
