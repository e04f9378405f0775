// Stand-in for a library's state holder.
package state

interface StateHolder {
    val currentState: Any?
    fun update(state: Any?)
}
