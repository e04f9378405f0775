// Stand-in for CameraX's device quirks: this device has none.
package quirks

object DeviceQuirks {
    @JvmField val QUIRKS: Map<Class<*>, Any> = emptyMap()
}
