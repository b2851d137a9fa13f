/*
 * Turns a raw string response into a list for the wrapped callback. Fail passes its text through,
 * and OK never calls the wrapped Fail, so an unparseable body arrives as an empty list.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson
import org.json.JSONArray

class ParsedListCallback22(private val callback: ResAsyncCallback<List<Any>>) : ResAsyncCallback<String> {

    override fun OK(result: String) {
        val apiList: MutableList<Any?> = ArrayList()
        try {
            val jArry = JSONArray(result)
            for (i in 0 until jArry.length()) {
                // A non-object element throws here, outside the inner try, so it and all later
                // elements are dropped.
                val jObject = jArry.getJSONObject(i)
                try {
                    val obj = Gson().fromJson(jObject.toString(), Any::class.java)
                    apiList.add(obj)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            // A response that is not a JSON array yields the items parsed so far
        }
        callback.OK(apiList.filterNotNull())
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
