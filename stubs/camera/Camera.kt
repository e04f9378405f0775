// Stand-in for CameraX's camera configuration types, the image reader proxy and the use case attach state entries.
package camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Range
import android.util.Size
import capture.RangeProfile
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

fun interface CameraEventListener {
    fun onImageAvailable(reader: ImageReaderProxy)
}

/** An image reader over the queue of images that the camera fills. */
class ImageReaderProxy {
    @JvmField val images: Queue<Any> = ConcurrentLinkedQueue()
    @JvmField var closed = false

    /** The newest image, dropping older ones; null when none is ready; a closed reader throws. */
    fun acquireLatestImage(): Any? {
        check(!closed) { "ImageReader is closed" }
        var latest = images.poll() ?: return null
        while (true) latest = images.poll() ?: return latest
    }
}

open class OptionConfig(@JvmField val options: Map<String, Any?>) {
    fun retrieveOption(key: String, defaultValue: Any?) = if (options.containsKey(key)) options[key] else defaultValue

    fun getInputFormat() = retrieveOption(OPTION_INPUT_FORMAT, ImageFormat.PRIVATE) as Int

    fun getSurfaceOptions() = retrieveOption(OPTION_SURFACE_OPTIONS, SurfaceConfig.DEFAULT_OPTIONS) as SurfaceOptions

    companion object {
        const val OPTION_INPUT_FORMAT = "camerax.core.imageInput.inputFormat"
        const val OPTION_SURFACE_OPTIONS = "camerax.core.surfaceOptions"
    }
}

class UseCaseConfig(options: Map<String, Any?>) : OptionConfig(options) {
    fun getCaptureType() = retrieveOption(OPTION_CAPTURE_TYPE, 0) as Int

    companion object {
        const val OPTION_CAPTURE_TYPE = "camerax.core.useCase.captureType"
        const val OPTION_SESSION_TYPE = "camerax.core.useCase.sessionType"
        const val OPTION_FRAME_RATE_RANGE = "camerax.core.useCase.targetFrameRate"
        const val OPTION_STRICT_MODE = "camerax.core.useCase.isStrictFrameRateRequired"
    }
}

class CameraConfig(options: Map<String, Any?>) : OptionConfig(options) {
    companion object {
        const val OPTION_RESOLUTION_MODE = "camerax.core.camera.resolutionMode"
    }
}

/** A camera: its id, sensor rectangle (null when the device reports none) and output sizes by format. */
class CameraInfo(private val cameraId: String, private val sensorRect: Rect?, @JvmField val outputSizes: Map<Int, List<Size>>) {
    fun getCameraId() = cameraId

    fun getSensorRect(): Rect = sensorRect ?: throw NullPointerException("No sensor rect for camera $cameraId")
}

class StreamSpec(@JvmField val resolution: Size, @JvmField val rangeProfile: RangeProfile?, @JvmField val implOptions: ImplOptions?) {
    companion object {
        @JvmField val DEFAULT_FRAME_RATE = Range(0, 0)
    }
}

class SurfaceOptions

class ImplOptions

class SizeTable(@JvmField val format: Int)

class SurfaceConfig(@JvmField val format: Int, @JvmField val size: Size, @JvmField val options: SurfaceOptions) {
    companion object {
        @JvmField val DEFAULT_OPTIONS = SurfaceOptions()
    }
}

enum class TableMode { CAPTURE_SESSION_TABLES }

enum class ResolutionMode { DEFAULT }

class SpecResult(@JvmField val newSpecs: HashMap<Any, StreamSpec>, @JvmField val attachedSpecs: HashMap<Any, StreamSpec>, @JvmField val limit: Int)

/** A surface of an already attached use case, as the combination check sees it. */
class AttachedSurface(
    @JvmField val surfaceConfig: SurfaceConfig,
    @JvmField val inputFormat: Int,
    @JvmField val resolution: Size,
    @JvmField val rangeProfile: RangeProfile?,
    @JvmField val captureTypes: List<*>,
    @JvmField val implOptions: ImplOptions?,
    @JvmField val sessionType: Int,
    @JvmField val frameRate: Range<*>,
    @JvmField val strictMode: Boolean
)

class SessionConfig

class ConfigBuilder {
    @JvmField val configs = ArrayList<SessionConfig>()

    fun add(config: SessionConfig) {
        configs.add(config)
    }
}

class UseCaseEntry(
    @JvmField val sessionConfig: SessionConfig,
    @JvmField val useCaseConfig: UseCaseConfig,
    @JvmField val streamSpec: StreamSpec?,
    @JvmField val captureTypes: List<*>?
) {
    @JvmField var attached = false
    @JvmField var active = false
}
