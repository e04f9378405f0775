// Stand-in for the geolocator and camera plugins' callback types.
package plugin

import platform.MethodResult

fun interface ResultCallback {
    fun invoke(value: Any?)
}

fun interface ValueCallback {
    fun invoke(value: Any?)
}

/** A location service status request, answered through [result]. */
class ServiceStatusRequest(@JvmField val result: MethodResult)

/** The host of a camera preview. */
interface PreviewHost
