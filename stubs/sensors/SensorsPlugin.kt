// Stand-in for the sensors plugin: a method channel for sampling periods and an event channel per sensor.
package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.channel.PluginHandler
import channel.EventSink
import channel.PlatformChannel
import channel.StandardCodec
import messaging.Messenger

class SensorsPlugin(context: Context, messenger: Messenger) {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @JvmField val accelerometerStreamHandler = StreamHandler(manager, Sensor.TYPE_ACCELEROMETER)
    @JvmField val userAccelStreamHandler = StreamHandler(manager, Sensor.TYPE_LINEAR_ACCELERATION)
    @JvmField val gyroscopeStreamHandler = StreamHandler(manager, Sensor.TYPE_GYROSCOPE)
    @JvmField val magnetometerStreamHandler = StreamHandler(manager, Sensor.TYPE_MAGNETIC_FIELD)
    @JvmField val barometerStreamHandler = StreamHandler(manager, Sensor.TYPE_PRESSURE)

    init {
        val prefix = "dev.fluttercommunity.plus/sensors/"
        PlatformChannel(messenger, prefix + "method", StandardCodec).setHandler(PluginHandler(1, this))
        mapOf("accelerometer" to accelerometerStreamHandler, "user_accel" to userAccelStreamHandler,
            "gyroscope" to gyroscopeStreamHandler, "magnetometer" to magnetometerStreamHandler,
            "barometer" to barometerStreamHandler)
            .forEach { (name, handler) -> PlatformChannel(messenger, prefix + name, StandardCodec).setStreamHandler(handler) }
    }
}

/** One sensor's stream: while listened to, a listener at [samplingPeriod] sends each reading's values. */
class StreamHandler(@JvmField val sensorManager: SensorManager, type: Int) : channel.StreamHandler {
    @JvmField val sensor: Sensor? = sensorManager.getDefaultSensor(type)
    @JvmField var sensorEventListener: SensorEventListener? = null
    @JvmField var samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL

    override fun onListen(arguments: Any?, events: EventSink) {
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) = events.success(event.values.map { it.toDouble() })
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorEventListener = listener
        // A device without this sensor gets no error here, whereas sensors_plus sends a NO_SENSOR
        // error to the stream.
        sensorManager.registerListener(listener, sensor, samplingPeriod)
    }

    override fun onCancel() {
        sensorManager.unregisterListener(sensorEventListener)
        sensorEventListener = null
    }
}
