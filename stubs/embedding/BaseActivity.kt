// Stand-in for the Flutter embedding's host activity: creates the in-process messenger and the engine's system
// channels, lets the app register its channels and plugins, and forwards activity results and key events.
package embedding

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.handlers.PlatformHandler
import channel.JsonMessageCodec
import channel.PlatformChannel
import channel.StandardCodec
import core.BasicChannel
import core.ChannelHandler
import core.Tuple
import keyboard.KeyboardManager
import messaging.Messenger
import org.json.JSONObject
import platform.ConfigEntry
import util.CallbackWrapper
import java.util.concurrent.ConcurrentLinkedQueue

open class BaseActivity : Activity() {
    fun interface ActivityResultListener {
        /** True when the result was this listener's. */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    lateinit var messenger: Messenger
    lateinit var keyboardManager: KeyboardManager
    /** Settings messages that Dart has not answered yet. */
    val settingsQueue = ConcurrentLinkedQueue<ConfigEntry>()
    private val resultListeners = ArrayList<ActivityResultListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View(this)
        setContentView(view)
        messenger = Messenger()
        handlerOf(PlatformHandler(messenger, 12)).delegate = this
        PlatformHandler(view, getSystemService(InputMethodManager::class.java), handlerOf(PlatformHandler(messenger, 15)))
        handlerOf(PlatformHandler(messenger, 11)).delegate = this
        PlatformHandler(messenger, packageManager)
        keyboardManager = KeyboardManager(BasicChannel(messenger, "flutter/keyevent", JsonMessageCodec)) { redispatch(it) }
        PlatformChannel(messenger, "flutter/keyboard", StandardCodec).setHandler(PlatformHandler(CallbackWrapper(0, keyboardManager)))
        val entry = ConfigEntry(1)
        settingsQueue.add(entry)
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        BasicChannel(messenger, "flutter/settings", JsonMessageCodec).send(JSONObject()
            .put("textScaleFactor", resources.configuration.fontScale.toDouble())
            .put("alwaysUse24HourFormat", DateFormat.is24HourFormat(this))
            .put("platformBrightness", if (night) "dark" else "light")
            .put("configurationId", entry.generation), PlatformHandler(14, Tuple(settingsQueue), entry))
        configureChannels(messenger)
    }

    private fun handlerOf(channelOwner: PlatformHandler) = (channelOwner.primary as PlatformChannel).handler as ChannelHandler

    private fun redispatch(event: KeyEvent) = super.dispatchKeyEvent(event)

    /** The app registers its own channels and plugins here. */
    protected open fun configureChannels(messenger: Messenger) {}

    fun addActivityResultListener(listener: ActivityResultListener) {
        resultListeners.add(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Stops at the first listener that returns true, whereas Flutter's plugin binding calls
        // every listener and reports whether any of them took the result.
        resultListeners.firstOrNull { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keyboardManager.handleEvent(event)
        return true
    }
}
