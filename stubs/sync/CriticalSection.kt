// Stand-in for the transport library's critical section.
package sync

fun interface CriticalSection {
    fun execute(): Any?
}
