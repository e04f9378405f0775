// Stand-in for the coroutine library's scheduler type.
package scheduling

class Scheduler
