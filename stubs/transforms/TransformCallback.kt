// Stand-in for a futures library's transform callback.
package transforms

fun interface TransformCallback {
    fun invoke(input: Any?): Any?
}
