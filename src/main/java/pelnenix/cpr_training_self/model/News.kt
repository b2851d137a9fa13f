/*
 * Holds one news item and loads lists of them from the remote API or from cached wrappers.
 * loadNews builds a Find query for at most five items posted at or before a cutoff, newest first,
 * and sends it through RemoteTasker. It parses the reply into News objects with Gson and hands the
 * list to the caller's callback. cachesToObjs turns cache wrappers into News, first dropping any
 * wrapper that lacks a required field.
 */
package pelnenix.cpr_training_self.model

import com.google.gson.Gson
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.NewsCaheWrapper
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

@Serializable
class News {

    lateinit var objectId : String // primary key
    lateinit var sourceLink: String
    var imgaeUrl : String? = null // image may be null. should be checked
    lateinit var title : String
    lateinit var subTitle : String
    lateinit var sourceFrom : String
    var postedDate : Long = 0L

    constructor() {}

    /**
     * Each !! throws if that wrapper field is null. Only imgaeUrl may be null. cachesToObjs
     * filters out such wrappers before calling this.
     */
    constructor(ncw : NewsCaheWrapper) {
        this.objectId = ncw.objectId!!
        this.sourceFrom = ncw.sourceFrom!!
        this.sourceLink = ncw.sourceLink!!
        this.imgaeUrl = ncw.imgaeUrl
        this.title = ncw.title!!
        this.subTitle = ncw.subTitle!!
        this.postedDate = ncw.postedDate
    }

    /**
     * Two items are equal when their objectId values match, even if every other field differs.
     */
    override fun equals(other: Any?): Boolean {
        if(other === this) return true
        if(other != null && other is News) {
            return other.objectId == this.objectId
        }
        return false
    }


    companion object {
        private const val TAG = "NEWS"

        // pastThen (epoch millis) - if NULL, use Now()
        fun loadNews(pastThen : Long?, callback : ResAsyncCallback<List<News>>) {
            val runcall = run@{
                val qry = JSONObject()
                val lteArg = JSONObject()
                // The filter is postedDate <= cutoff. Passing the oldest shown item's postedDate
                // returns that item again, because the comparison includes equal values.
                lteArg.put("\$lte", pastThen ?: System.currentTimeMillis())
                qry.put("postedDate", lteArg)

                val options = JSONObject()
                val sortDef = JSONObject()
                // -1 sorts descending, so the limit of 5 keeps the newest matches.
                sortDef.put("postedDate", -1)
                options.put("sort", sortDef)
                options.put("limit", 5)

                val packet = ApiData.makePacket(
                    News::class.java.simpleName,
                    PostAction.Find,
                    null,
                    qry,
                    options
                )
                // If no packet can be built, the callback gets REQ_FAIL_WRONG_INPUT and no request
                // is sent.
                packet ?: return@run callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)

                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        val rawRes = ArrayList<News>()
                        try {
                            val array = JSONArray(result)
                            for (i in 0 until array.length()) {
                                val j = array.getJSONObject(i)
                                // Each element is parsed separately, so one malformed element is
                                // skipped while the rest are kept.
                                try {
                                    rawRes.add(Gson().fromJson(j.toString(), News::class.java))
                                } catch (e : Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e : Exception) {}
                        // Drops any null entries before the list is handed to the callback.
                        val news = rawRes.filterNotNull()
                        callback.OK(news)
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }).execute(packet)
            }
            // An exception thrown while building or dispatching the request is swallowed, and then
            // neither OK nor Fail is called.
            try { runcall() } catch(e : Exception) {}
        }

        fun cachesToObjs(ncs : List<NewsCaheWrapper>) : List<News> {
            // Keeps only wrappers whose five required fields are non-null, so the constructor's !!
            // checks cannot throw.
            val filtered = ncs.filter { e -> !(
                    e.objectId == null ||
                            e.title == null ||
                            e.subTitle == null ||
                            e.sourceFrom == null ||
                            e.sourceLink == null
                    )
            }
            return filtered.map { e -> News(e) }.toList()
        }
    }
}
