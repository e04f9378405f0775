// Stand-in for the geolocator plugin's error codes.
package errors

enum class ErrorCodes(private val code: String, private val description: String) {
    errorWhileAcquiringPosition("ERROR_WHILE_ACQUIRING_POSITION", "An unexpected error occurred while trying to acquire the device's position."),
    locationServicesDisabled("LOCATION_SERVICES_DISABLED", "Location services are disabled. To receive location updates the location services should be enabled.");

    override fun toString() = code

    fun toDescription() = description
}
