// Stand-in for Play services location settings: the check reads the device's location providers.
package locationsettings

import android.content.Context
import android.location.LocationManager
import tasks.Task

class LocationSettingsResult(@JvmField val response: Response) {
    class Response(@JvmField val states: States?)

    class States(@JvmField val gpsUsable: Boolean, @JvmField val networkUsable: Boolean)

    companion object {
        /** A task that completes with the providers' states. */
        @JvmStatic
        fun check(context: Context): Task {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val states = States(manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            // Completes at once and never fails; Play services' check fails when settings are
            // unmet.
            return Task().apply { setResult(LocationSettingsResult(Response(states))) }
        }
    }
}
