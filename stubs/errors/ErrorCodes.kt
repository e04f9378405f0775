// Stand-in for the geolocator plugin's error codes.
package errors

enum class ErrorCodes(private val code: String, private val description: String) {
    errorWhileAcquiringPosition("ERROR_WHILE_ACQUIRING_POSITION", "The position could not be acquired."),
    locationServicesDisabled("LOCATION_SERVICES_DISABLED", "Location services are off on this device.");

    override fun toString() = code

    fun toDescription() = description
}
