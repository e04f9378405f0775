// Stand-in for CameraX's surface config transform and executors.
package util

import android.util.Size
import camera.SizeTable
import camera.SurfaceConfig
import camera.SurfaceOptions
import camera.TableMode
import java.util.concurrent.Executor

object SurfaceConfigs {
    @JvmStatic
    fun transform(format: Int, resolution: Size, sizeTable: SizeTable, cameraMode: Int, tableMode: TableMode, options: SurfaceOptions) =
        SurfaceConfig(format, resolution, options)
}

object ThreadPools {
    /** Runs each task on the calling thread. */
    @JvmStatic
    fun executor() = Executor { it.run() }
}
