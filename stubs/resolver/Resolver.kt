// Stand-in for CameraX's stream spec resolution helpers.
package resolver

import android.graphics.ImageFormat
import android.util.Range
import camera.ResolutionMode
import camera.UseCaseConfig
import capture.UseCase
import internal.CameraContext

class SpecPair(@JvmField val first: UseCaseConfig, @JvmField val second: UseCaseConfig?)

class ResolvedConfigs(@JvmField val specs: Map<*, *>, @JvmField val limit: Int)

object ConfigHelper {
    /** Each new use case's own config with the camera's defaults for its capture type. */
    @JvmStatic
    fun collectSpecs(useCases: List<UseCase>, mode: ResolutionMode, context: CameraContext?, frameRate: Range<*>) =
        HashMap(useCases.associateWith { SpecPair(it.currentConfig, context?.defaults?.get(it.currentConfig.getCaptureType())) })

    /** Ultra HDR output needs a combination of its own. */
    @JvmStatic
    fun hasSpecialRequirement(useCase: UseCase) = useCase.currentConfig.getInputFormat() == ImageFormat.JPEG_R
}
