// Stand-in for a telemetry service's options.
package telemetry

class TelemetryOptions(@JvmField val api: String)
