/*
 * Parses a raw string reply as a JSON array, turns each object into a generic Gson value and
 * passes the list to the wrapped callback; failures pass through.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson
import org.json.JSONArray

class FindJsonArrayCallback(private val callback: ResAsyncCallback<*>) :
    ResAsyncCallback<String> {
    override fun OK(result: String) {
        val list: MutableList<Any?> = ArrayList()
        try {
            val jsonArray = JSONArray(result)
            val len = jsonArray.length()
            for (i in 0 until len) {
                // A non-object element stops the loop and keeps the earlier entries, so [{},1,{}]
                // yields one entry; a reply that is not an array yields an empty list.
                val obj = jsonArray.getJSONObject(i)
                try {
                    val gson = Gson()
                    val data = gson.fromJson(obj.toString(), Any::class.java)
                    list.add(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
        val nonNull: List<*> = list.filterNotNull()
        (callback as ResAsyncCallback<Any>).OK(nonNull)
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
