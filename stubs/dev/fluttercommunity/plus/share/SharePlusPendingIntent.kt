// Stand-in for the share plugin's receiver of the share sheet's chosen target.
package dev.fluttercommunity.plus.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import compat.ApiCompat

class SharePlusPendingIntent : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chosen = if (Build.VERSION.SDK_INT >= 33) ApiCompat.getChosenComponent(intent)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        result = (chosen as ComponentName?)?.flattenToString() ?: ""
    }

    companion object {
        /** The chosen target's component name, or "" when none was chosen. */
        @JvmField var result = ""
    }
}
