// Stand-in for a service client's settings.
package options

class ClientSettings {
    companion object {
        @JvmField val DEFAULT = ClientSettings()
    }
}
