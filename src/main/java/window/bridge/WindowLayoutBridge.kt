package window.bridge

import adapter.ListenerRegistration
import adapter.WindowLayoutInvocationHandler
import android.app.Activity
import layout.WindowLayoutConsumer
import java.lang.reflect.Proxy

class WindowLayoutBridge(val classLoader: ClassLoader) {
    fun addWindowLayoutListener(
        component: Any,
        kotlinConsumerClass: kotlin.reflect.KClass<*>,
        activity: Activity,
        consumer: WindowLayoutConsumer
    ): ListenerRegistration {
        val kotlinConsumerClassName = "java.util.function.Consumer"
        val kotlinInvocationHandler = WindowLayoutInvocationHandler(kotlinConsumerClass, consumer)
        // The proxy implements Consumer as loaded by this class loader, which matches the
        // parameter type looked up below. Calls on it go to the invocation handler and on to
        // consumer.
        val kotlinConsumerProxy = Proxy.newProxyInstance(
            classLoader,
            listOf(this.classLoader.loadClass(kotlinConsumerClassName)).toTypedArray(),
            kotlinInvocationHandler
        )

        component.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            classLoader.loadClass(kotlinConsumerClassName)
        ).invoke(component, activity, kotlinConsumerProxy)

        // Keeps the very proxy that was registered, so removal hands the component the same
        // listener object.
        return ListenerRegistration(
            component.javaClass.getMethod(
                "removeWindowLayoutInfoListener",
                classLoader.loadClass(kotlinConsumerClassName)
            ),
            component,
            kotlinConsumerProxy
        )
    }
}
