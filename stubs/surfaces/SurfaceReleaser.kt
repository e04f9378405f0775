// Stand-in for the camera plugin's surface release callback.
package surfaces

import android.view.Surface
import java.util.function.Consumer

class SurfaceReleaser(@JvmField val mode: Int, private val surface: Surface) : Consumer<Any?> {
    override fun accept(result: Any?) = surface.release()
}
