// Stand-in for CameraX's size utilities.
package geometry

import android.graphics.Rect
import android.util.Size

object Sizes {
    @JvmStatic
    fun fromRect(rect: Rect) = Size(rect.width(), rect.height())
}
