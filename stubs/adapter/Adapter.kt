// Stand-in for the window library's consumer adapter: a proxy's accept calls reach the consumer.
package adapter

import layout.WindowLayoutConsumer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.reflect.KClass

class WindowLayoutInvocationHandler(private val valueClass: KClass<*>, private val consumer: WindowLayoutConsumer) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> consumer.accept(valueClass.java.cast(args!![0]))
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer proxy for $consumer"
        else -> throw UnsupportedOperationException(method.toString())
    }
}

/** Removes the registered listener from its component. */
class ListenerRegistration(private val remove: Method, private val component: Any, private val listener: Any) {
    fun unregister() {
        remove.invoke(component, listener)
    }
}
