/*
 * Turns a raw string reply into an integer count for the wrapped callback; failures pass straight
 * through.
 */
package pelnenix.cpr_training_self.api

import org.json.JSONObject

class CountCallback(private val callback: ResAsyncCallback<*>) :
    ResAsyncCallback<String> {
    override fun OK(result: String) {
        // Stays 0 if parsing fails; for example, {"result":5} gives 5.
        var c = 0
        try {
            val jsonObject = JSONObject(result)
            c = jsonObject.getInt("result")
        } catch (e: Exception) {
        }
        (callback as ResAsyncCallback<Int>).OK(c)
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
