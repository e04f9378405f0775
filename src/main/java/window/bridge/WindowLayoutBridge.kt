/*
 * Registers a WindowLayoutConsumer with a window-extensions component entirely through reflection.
 * The consumer is wrapped in a java.util.function.Consumer proxy loaded from the given class
 * loader. The returned registration keeps that same proxy, so it can be removed later.
 */
package window.bridge

import adapter.ListenerRegistration
import adapter.WindowLayoutInvocationHandler
import android.app.Activity
import layout.WindowLayoutConsumer
import java.lang.reflect.Proxy

class WindowLayoutBridge(val classLoader: ClassLoader) {
    fun addWindowLayoutListener(
        component: Any,
        valueClass: kotlin.reflect.KClass<*>,
        activity: Activity,
        consumer: WindowLayoutConsumer
    ): ListenerRegistration {
        val consumerClassName = "java.util.function.Consumer"
        val invocationHandler = WindowLayoutInvocationHandler(valueClass, consumer)
        // The proxy implements the Consumer interface loaded by classLoader, so the component's
        // method signature accepts it.
        val consumerProxy = Proxy.newProxyInstance(
            classLoader,
            arrayOf(classLoader.loadClass(consumerClassName)),
            invocationHandler
        )

        component.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            classLoader.loadClass(consumerClassName)
        ).invoke(component, activity, consumerProxy)

        // The registration bundles the remove method, the component and the exact proxy that was
        // added.
        return ListenerRegistration(
            component.javaClass.getMethod(
                "removeWindowLayoutInfoListener",
                classLoader.loadClass(consumerClassName)
            ),
            component,
            consumerProxy
        )
    }
}
