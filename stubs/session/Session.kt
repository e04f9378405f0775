// Stand-in for CameraX's capture session pieces: the ZSL ring buffer, the session controller and its tasks.
package session

import capture.CameraXInstance
import futures.FutureCompleter
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Keeps the newest [capacity] images. */
class ImageRingBuffer(private val capacity: Int) {
    @JvmField val images = ArrayDeque<Any>()

    fun enqueue(image: Any) = synchronized(images) {
        if (images.size == capacity) images.removeFirst()
        images.addLast(image)
    }
}

class ZslControl(@JvmField val imageRingBuffer: ImageRingBuffer)

class CaptureSessionController(@JvmField val executor: Executor) {
    @JvmField var repeatingRequest: Any? = null
}

/** Completes with whether the session has a repeating request. */
class CaptureTask(private val controller: CaptureSessionController, private val completer: FutureCompleter, @JvmField val mode: Int) : Runnable {
    override fun run() {
        completer.set(controller.repeatingRequest != null)
    }
}

/** Mode 7: CameraX has shut down; completes the caller's completer. */
class CallbackTask(@JvmField val mode: Int, @JvmField val target: CameraXInstance, private val completer: FutureCompleter) : Runnable {
    override fun run() {
        completer.set(null)
    }
}

class DeinitResolver
