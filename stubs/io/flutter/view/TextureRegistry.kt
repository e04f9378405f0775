// Stand-in for the Flutter engine's texture registry: a surface producer over a real Surface.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    interface SurfaceProducer {
        interface Callback

        val surface: Surface
        fun setCallback(callback: Callback)
        fun setSize(width: Int, height: Int)
    }

    class TextureSurfaceProducer : SurfaceProducer {
        private val texture = SurfaceTexture(0)
        override val surface = Surface(texture)
        @JvmField var callback: SurfaceProducer.Callback? = null
        @JvmField var width = 0
        @JvmField var height = 0

        /**
         * Only stored here; Flutter's producer calls this callback as its surface comes and goes.
         */
        override fun setCallback(callback: SurfaceProducer.Callback) {
            this.callback = callback
        }

        override fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture.setDefaultBufferSize(width, height)
        }
    }
}
