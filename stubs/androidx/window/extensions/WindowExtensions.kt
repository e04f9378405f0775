// Stand-in for the device's window extensions library: a provider, the extensions and a window layout component.
package androidx.window.extensions

import androidx.window.extensions.layout.WindowLayoutComponent

interface WindowExtensions {
    fun getWindowLayoutComponent(): WindowLayoutComponent
}

object WindowExtensionsProvider {
    private val extensions = object : WindowExtensions {
        private val component = WindowLayoutComponent()

        override fun getWindowLayoutComponent() = component
    }

    @JvmStatic
    fun getWindowExtensions(): WindowExtensions = extensions
}
