/*
 * Wraps a list callback: OK parses the string as a JSON array, converts each object element
 * through Gson into a generic value and passes the list on, while Fail forwards the error text
 * unchanged.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class ApiDataListCallback27(callback: ResAsyncCallback<List<Any>>) : ResAsyncCallback<String> {
    private val callback : ResAsyncCallback<List<Any>> = callback
    override fun OK(result: String) {
        val objList: MutableList<Any> = mutableListOf()               // 파싱한 data를 담을 object list
        try {
            val jsonArr = JSONArray(result)
            (0..jsonArr.length()-1).forEach {
                val obj: JSONObject = jsonArr.getJSONObject(it)
                try {
                    val gson = Gson()                                           // google json 객체
                    // Gson turns each JSON object into a map of its fields; if one element fails
                    // here, only that element is skipped.
                    objList.add(gson.fromJson("${obj}", Any::class.java))   // object list에 파싱한 data 추가
                }catch(e : Exception){
                    e.printStackTrace()
                }
            }
        }catch (e : Exception){}
        // Reached even when parsing stops early, so a string that is not an array yields an empty
        // list rather than Fail.
        callback.OK(objList.filterNotNull())
    }

    override fun Fail(errStr: String) {
        callback.Fail(errStr)
    }
}
