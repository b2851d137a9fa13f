/*
 * Parses a raw string reply with Gson into a generic value for the wrapped callback; failures pass
 * through.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson

class SaveCallback(private val callback: ResAsyncCallback<*>) :
    ResAsyncCallback<String> {
    override fun OK(result: String) {
        var data: Any? = null
        try {
            val gson = Gson()
            data = gson.fromJson(result, Any::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Unparsable text, JSON null or an empty reply all leave data null and turn into a
        // failure.
        if (data == null) {
            callback.Fail("Fail to load data due to unknown error..")
        } else {
            (callback as ResAsyncCallback<Any>).OK(data)
        }
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
