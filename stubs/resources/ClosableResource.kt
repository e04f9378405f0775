// Stand-in for a library's closable resource.
package resources

fun interface ClosableResource {
    fun close()
}
