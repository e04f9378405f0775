// Stand-in for the geolocator plugin's position callback.
package geolocator

import android.location.Location
import errors.ErrorCodes

interface PositionCallback {
    fun onPositionChanged(location: Location)
    fun onError(errorCode: ErrorCodes)
}
