// Stand-in for a telemetry service client; nothing is sent.
package client

import android.content.Context
import options.ClientSettings
import telemetry.TelemetryOptions

class TelemetryClient(context: Context, api: Any, @JvmField val options: TelemetryOptions, @JvmField val settings: ClientSettings) {
    companion object {
        @JvmField val API = Any()
    }
}
