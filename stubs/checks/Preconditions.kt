// Stand-in for a library's precondition check.
package checks

object Preconditions {
    @JvmStatic
    fun check(message: String, condition: Boolean) = require(condition) { message }
}
