// Stand-in for Play services tasks: a task that completes once, with a result or an exception, and calls its listeners.
package tasks

fun interface SuccessListener {
    fun onSuccess(value: Any?)
}

fun interface FailureListener {
    fun onFailure(exception: Exception)
}

fun interface CompletionListener {
    fun onComplete(task: TaskHandle)
}

interface TaskHandle {
    fun isSuccessful(): Boolean
    fun getResult(): Any?
}

/** A source whose tasks are keyed. */
interface TaskSource {
    fun getKey(): Any?
}

class Task : TaskHandle {
    private var complete = false
    private var result: Any? = null
    private var exception: Exception? = null
    private val listeners = ArrayList<() -> Unit>()

    override fun isSuccessful() = complete && exception == null

    /** The result; a failed task throws its exception wrapped. */
    override fun getResult(): Any? {
        check(complete) { "Task is not yet complete" }
        // Throws a plain RuntimeException, where Play services throws its subclass
        // RuntimeExecutionException.
        exception?.let { throw RuntimeException(it) }
        return result
    }

    fun addOnSuccessListener(listener: SuccessListener) = on { if (exception == null) listener.onSuccess(result) }

    fun addOnFailureListener(listener: FailureListener) = on { exception?.let(listener::onFailure) }

    fun addOnCompleteListener(listener: CompletionListener) = on { listener.onComplete(this) }

    fun setResult(value: Any?) = finish { result = value }

    fun setException(error: Exception) = finish { exception = error }

    private fun on(listener: () -> Unit): Task {
        // Listeners run on the completing or adding thread, not the main thread as in Play
        // services.
        if (complete) listener() else listeners.add(listener)
        return this
    }

    private fun finish(outcome: () -> Unit) {
        check(!complete) { "Task is already complete" }
        outcome()
        complete = true
        listeners.forEach { it() }
        listeners.clear()
    }
}
