// Stand-in for the Flutter engine's callback wrapper and value holder.
package util

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import app.handlers.PlatformHandler
import channel.CallHandler
import compat.ApiCompat
import io.flutter.view.TextureRegistry
import platform.MethodResult

/**
 * A callback by [mode]: 9 answers flutter/processtext for the handler in [target] (its primary is the
 * PackageManager); 29 is a surface producer's callback for a surface request; others only hold [target].
 */
class CallbackWrapper(@JvmField val mode: Int, @JvmField val target: Any?) : CallHandler, TextureRegistry.SurfaceProducer.Callback {
    override fun onMethodCall(call: PlatformHandler, result: MethodResult) {
        // Only queryTextActions is answered. Flutter's process-text plugin also handles
        // ProcessText.processTextAction by starting the chosen activity, which this stub answers
        // with notImplemented.
        if (mode != 9 || call.primary != "ProcessText.queryTextActions") return result.notImplemented()
        val manager = (target as PlatformHandler).primary as PackageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        val activities = if (Build.VERSION.SDK_INT >= 33) manager.queryIntentActivities(intent, ApiCompat.defaultResolveFlags())
            else manager.queryIntentActivities(intent, 0)
        result.success(activities.associate { it.activityInfo.name to it.loadLabel(manager).toString() })
    }
}

/** Up to seven values; the system chrome style keeps its fields in this order. */
class ValueHolder @JvmOverloads constructor(
    @JvmField val first: Any?,
    @JvmField val second: Any? = null,
    @JvmField val third: Any? = null,
    @JvmField val fourth: Any? = null,
    @JvmField val fifth: Any? = null,
    @JvmField val sixth: Any? = null,
    @JvmField val seventh: Any? = null
)
