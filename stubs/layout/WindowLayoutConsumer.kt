// Stand-in for the window library's layout info consumer.
package layout

fun interface WindowLayoutConsumer {
    fun accept(value: Any?)
}
