// Stand-in for CameraX's supported surface combinations: for each config one of the sizes it is given.
package internal

import android.util.Size
import camera.AttachedSurface
import camera.SizeTable
import camera.SpecResult
import camera.StreamSpec
import camera.UseCaseConfig

class CombinationStore(@JvmField val combinations: Map<String, CameraCombination>)

/** The camera's defaults by capture type. */
class CameraContext(@JvmField val defaults: Map<Int, UseCaseConfig>)

class CameraCombination(@JvmField val maxFrameRate: Int) {
    fun getSizeTable(format: Int) = SizeTable(format)

    /** Each config gets the first (largest) size it is given; attached surfaces keep their own. */
    fun resolveSpecs(cameraMode: Int, existingSurfaces: List<AttachedSurface>, configToSizes: Map<UseCaseConfig, List<Size>>,
                     hasCaptureType: Boolean, hasSpecialRequirement: Boolean, allowFeatureCombination: Boolean): SpecResult {
        val newSpecs = HashMap<Any, StreamSpec>()
        // Never rejects a set of configs, whereas CameraX throws when no supported surface
        // combination fits them.
        configToSizes.forEach { (config, sizes) -> sizes.firstOrNull()?.let { newSpecs[config] = StreamSpec(it, null, null) } }
        val attachedSpecs = HashMap<Any, StreamSpec>()
        existingSurfaces.forEach { attachedSpecs[it] = StreamSpec(it.resolution, it.rangeProfile, it.implOptions) }
        return SpecResult(newSpecs, attachedSpecs, maxFrameRate)
    }
}
