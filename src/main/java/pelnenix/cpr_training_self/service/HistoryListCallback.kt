/*
 * Turns a raw text response into a list of History records for a wrapped callback. OK parses the
 * text as a JSON array and converts each object with Gson. Fail is forwarded to the wrapped
 * callback unchanged.
 */
package pelnenix.cpr_training_self.service

import com.google.gson.Gson
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.credo_edu.model.History
import org.json.JSONArray

class HistoryListCallback(private val callback: ResAsyncCallback<List<History>>) :
    ResAsyncCallback<String> {

    override fun OK(result: String) {
        //parse packet!
        val list = ArrayList<History?>()
        try {
            val array = JSONArray(result)
            val size = array.length()
            for (i in 0 until size) {
                val obj = array.getJSONObject(i)
                try {
                    list.add(
                        Gson().fromJson<History>(
                            obj.toString(),
                            History::class.java
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
        // Elements that fail to convert are skipped. If the text is not a JSON array, the list
        // stays empty or keeps what was parsed before the error, and OK is still called rather
        // than Fail.
        this.callback.OK(list.filterNotNull())
    }

    override fun Fail(errStr: String) {
        this.callback.Fail(errStr)
    }
}
