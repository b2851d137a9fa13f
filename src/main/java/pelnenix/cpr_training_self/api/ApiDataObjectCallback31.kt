/*
 * Wraps a single-value callback: OK parses the whole string through Gson into a generic value and
 * passes it on, while Fail forwards the error text unchanged.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson

class ApiDataObjectCallback31(callback: ResAsyncCallback<Any>) : ResAsyncCallback<String> {
    private val callback : ResAsyncCallback<Any> = callback
    override fun OK(result: String) {
        var obj : Any?
        try{
            val gson = Gson()
            obj = gson.fromJson(result, Any::class.java)
        }catch (e : Exception){
            e.printStackTrace()
            obj = null
        }

        // A Gson exception or a null result both end in Fail with this fixed message instead of
        // OK.
        if(obj == null) {
            callback.Fail("Fail to load data due to unknown error..")
        }else{
            callback.OK(obj)
        }
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
