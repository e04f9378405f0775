// Stand-in for CameraX's camera repository release listener: the last camera released completes the deinit.
package capture

class CameraReleaseListener(@JvmField val mode: Int, private val repository: CameraRepository, private val camera: CameraInternal) : Runnable {
    override fun run() {
        synchronized(repository.lock) {
            repository.releasingCameras.remove(camera)
            if (repository.releasingCameras.isEmpty()) {
                repository.deinitCompleter?.set(null)
                repository.deinitCompleter = null
                repository.deinitFuture = null
            }
        }
    }
}
