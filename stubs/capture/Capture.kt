// Stand-in for CameraX's capture pieces: surface requests, the ZSL image buffer, use cases and the CameraX instance with its camera repository.
package capture

import android.util.Size
import android.view.Surface
import camera.CameraInfo
import camera.ImageReaderProxy
import camera.StreamSpec
import camera.UseCaseConfig
import concurrent.PendingFuture
import futures.CompleterFuture
import futures.FutureCompleter
import java.util.concurrent.Executor
import java.util.function.Consumer

class CaptureEvent

fun interface CaptureEventSink {
    fun onEvent(event: CaptureEvent)
}

fun interface CaptureListener {
    fun onSurfaceRequested(request: SurfaceRequest)
}

/** A camera's request for a surface of [resolution]; [release] hands the provided surface back. */
class SurfaceRequest(val resolution: Size) {
    var surface: Surface? = null
        private set
    private var releaseExecutor: Executor? = null
    private var releaseCallback: Consumer<Any?>? = null

    fun provideSurface(surface: Surface, executor: Executor, callback: Consumer<Any?>) {
        this.surface = surface
        releaseExecutor = executor
        releaseCallback = callback
    }

    fun release() {
        val callback = releaseCallback ?: return
        releaseExecutor!!.execute { callback.accept(this) }
    }
}

class ZslImageBuffer {
    @JvmField val lock = Any()
    @JvmField var imageCount = 0
    @JvmField val images = ArrayList<Any>()

    fun handleImage(reader: ImageReaderProxy) {
        reader.acquireLatestImage()?.let { images.add(it) }
    }
}

class RangeProfile

class UseCase(@JvmField val currentConfig: UseCaseConfig) {
    @JvmField var attachedStreamSpec: StreamSpec? = null

    /** The camera's defaults overlaid by the use case's own options. */
    fun mergeConfigs(cameraInfo: CameraInfo, extendedConfig: UseCaseConfig, defaultConfig: UseCaseConfig?) =
        UseCaseConfig(defaultConfig?.options.orEmpty() + extendedConfig.options)
}

/** A camera whose release completes on [executor]. */
class CameraInternal(private val executor: Executor) {
    fun release(): PendingFuture {
        val completer = FutureCompleter()
        val future = CompleterFuture(completer)
        completer.future = future
        executor.execute { completer.set(null) }
        return future
    }
}

class CameraRepository {
    @JvmField val lock = Any()
    @JvmField val cameras = LinkedHashMap<String, CameraInternal>()
    @JvmField val releasingCameras = HashSet<CameraInternal>()
    @JvmField var deinitFuture: PendingFuture? = null
    @JvmField var deinitCompleter: FutureCompleter? = null
}

class InitTracker {
    @JvmField var initialized = true

    fun reset() {
        initialized = false
    }
}

class CameraXInstance(@JvmField val executor: Executor) {
    @JvmField val initTracker = InitTracker()
    @JvmField val cameraRepository = CameraRepository()
}
