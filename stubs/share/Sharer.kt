// Stand-in for the share plugin's sharer: starts the system share sheet for a result.
package share

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import java.io.File

class Sharer(private val activity: Activity) {
    fun share(text: String, subject: String?) =
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject))

    fun shareFiles(paths: List<*>, mimeTypes: List<*>?, text: String?, subject: String?) {
        // File URIs are shared as they stand, whereas share_plus passes content URIs from its
        // FileProvider.
        val uris = ArrayList<Uri>(paths.map { Uri.fromFile(File(it as String)) })
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        val types = mimeTypes.orEmpty().distinct()
        intent.setType(if (types.size == 1) types[0] as String else "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        start(intent)
    }

    /** The chosen target reaches [SharePlusPendingIntent]; the sheet's closing reaches the activity's result. */
    private fun start(intent: Intent) {
        val chosen = PendingIntent.getBroadcast(activity, 0, Intent(activity, SharePlusPendingIntent::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        activity.startActivityForResult(Intent.createChooser(intent, null, chosen.intentSender), REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 4201
    }
}
