// Stand-in for CameraX's use case utilities.
package usecase

import capture.UseCase

object UseCaseUtils {
    @JvmStatic
    fun captureTypes(useCase: UseCase) = arrayListOf(useCase.currentConfig.getCaptureType())
}
