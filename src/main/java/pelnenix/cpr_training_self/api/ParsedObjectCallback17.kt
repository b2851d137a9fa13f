/*
 * Parses a raw string response into one Gson-built object for the wrapped callback. A parse error
 * or a null result becomes a Fail with a fixed message, and Fail passes its text through.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson

class ParsedObjectCallback17(private val callback: ResAsyncCallback<Any>) : ResAsyncCallback<String> {

    override fun OK(result: String) {
        var obj: Any? = null
        try {
            obj = Gson().fromJson(result, Any::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Gson returns null for an empty body, so that case also ends in Fail here.
        if (obj == null) {
            callback.Fail("Fail to load data due to unknown error..")
        } else {
            callback.OK(obj)
        }
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
