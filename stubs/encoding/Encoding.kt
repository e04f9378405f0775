// Stand-in for the transport library's payload encoding.
package encoding

data class Encoding(@JvmField val name: String)
