/*
 * Adapts a raw string response into a list of objects of the given class before passing it on.
 * Elements that fail to parse are dropped. A malformed array still delivers whatever parsed before
 * the error through OK, never Fail, and Fail is forwarded unchanged.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson
import org.json.JSONArray

class ParsedListCallback(private val type: Class<*>, private val callback: ResAsyncCallback<List<Any>>): ResAsyncCallback<String> {

    override fun OK(result: String) {
        val resultList = mutableListOf<Any?>()
        try {
            val arr = JSONArray(result)
            for (idx in 0 until arr.length()) {
                val itemJson = arr.getJSONObject(idx)
                val item: Any? = try {
                    Gson().fromJson(itemJson.toString(), type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                resultList.add(item)
            }
        } catch (e: Exception) {
        }
        callback.OK(resultList.filterNotNull())
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
