/*
 * Reports any successful reply as true to the wrapped callback, ignoring its content; failures
 * pass through.
 */
package pelnenix.cpr_training_self.api

class UpdateCallback1(private val callback: ResAsyncCallback<*>) :
    ResAsyncCallback<String> {
    override fun OK(result: String) {
        (callback as ResAsyncCallback<Boolean>).OK(true)
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
