// Stand-in for a library's start-up initializer; there is nothing to set up.
package setup

object Initializer {
    @JvmStatic
    fun init() {}
}
