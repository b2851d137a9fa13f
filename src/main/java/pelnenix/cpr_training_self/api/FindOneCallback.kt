package pelnenix.cpr_training_self.api

class FindOneCallback(private val callback: ResAsyncCallback<*>) :
    ResAsyncCallback<List<*>> {
    override fun OK(result: List<*>) {
        // Only the first element is passed on, and an empty list yields null.
        val data = if (result.isEmpty()) null else result[0]!!
        (callback as ResAsyncCallback<Any?>).OK(data)
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}

/**
 * Wraps a single-result callback so that it takes a found list: the first element, or null when
 * nothing was found.
 */
@Suppress("UNCHECKED_CAST")
fun <T> ResAsyncCallback<T?>.findOne1(): ResAsyncCallback<List<T>> = FindOneCallback(this) as ResAsyncCallback<List<T>>
