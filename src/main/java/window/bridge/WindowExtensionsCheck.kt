package window.bridge

import java.lang.reflect.Modifier

/**
 * Reflection checks on the window extensions library. A [mode] of 0 loads the provider class;
 * any other value reports whether the provider exposes a public `getWindowExtensions`.
 */
class WindowExtensionsCheck(
    val bridge: WindowLayoutBridge,
    val mode: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (mode) {
            0 -> bridge.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
            else -> {
                val providerClass = bridge.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
                // getDeclaredMethod throws NoSuchMethodException when the provider declares no
                // such no-argument method, so this branch throws instead of returning false.
                val getWindowExtensions = providerClass.getDeclaredMethod("getWindowExtensions")
                val windowExtensionsInterface = bridge.classLoader.loadClass("androidx.window.extensions.WindowExtensions")
                // The return type must be exactly the WindowExtensions class from the same loader,
                // so a subtype fails the == check.
                getWindowExtensions.returnType == windowExtensionsInterface &&
                    Modifier.isPublic(getWindowExtensions.modifiers)
            }
        }
    }
}
