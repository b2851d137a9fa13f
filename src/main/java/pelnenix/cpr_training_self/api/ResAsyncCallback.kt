/*
 * Receives a finished request: OK with the data, or Fail with a message.
 */
package pelnenix.cpr_training_self.api

interface ResAsyncCallback<T> {
    fun OK(result: T)
    fun Fail(errStr: String)
}
