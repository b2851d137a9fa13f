package pelnenix.credo_edu.model

import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.ReqIn
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.api.findOne1
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * A user's notification settings, kept on the data server: the push token of the user's device
 * and, by NotAllowingkey.key, which kinds of push the user allows. A missing key means allowed.
 */
@Serializable
class NotStt {
    var objectId: String? = null
    var userId: String? = null
    var token: String? = null
    var allowingMap: Map<String, Boolean>? = null

    /**
     * Stores one key on the server; the local map changes only when the server accepts it.
     */
    fun changeSetting(key: NotAllowingkey, value: Boolean, cb: ResAsyncCallback<Boolean>) {
        val map = (allowingMap ?: mapOf()).toMutableMap()
        map[key.key] = value
        val cond = JSONObject().apply { put("objectId", objectId) }
        val data = JSONObject().apply { put("allowingMap", JSONObject(map as Map<*, *>)) }
        ApiData.update(NotStt::class.java.simpleName, cond, data, object : ResAsyncCallback<Boolean> {
            override fun OK(result: Boolean) {
                allowingMap = map
                cb.OK(result)
            }

            override fun Fail(errStr: String) {
                cb.Fail(errStr)
            }
        })
    }

    companion object {
        /** The signed-in user's settings, set once the token has been stored. */
        var instance: NotStt? = null
        /** Firebase Cloud Messaging's send call, or its stand-in on the setting's host. */
        val PUSH_URL = if (ApiUtz.HOST == null) "https://fcm.googleapis.com/fcm/send" else "http://${ApiUtz.HOST}:8083/fcm/send"

        /**
         * Stores the token in the user's row, made when the user has none. cb gets the stored row,
         * or null when the server fails.
         */
        fun handleToken(userId: String, token: String, cb: (NotStt?) -> Unit) {
            val qry = JSONObject().apply { put("userId", userId) }
            ApiData.find<NotStt>(qry, null, object : ResAsyncCallback<NotStt?> {
                override fun OK(result: NotStt?) {
                    val stt = result ?: NotStt().apply { this.userId = userId }
                    stt.token = token
                    ApiData.save(stt, object : ResAsyncCallback<NotStt> {
                        override fun OK(result: NotStt) {
                            cb(result)
                        }

                        override fun Fail(errStr: String) {
                            cb(null)
                        }
                    })
                }

                override fun Fail(errStr: String) {
                    cb(null)
                }
            }.findOne1())
        }

        /**
         * Sends one push to those of the users whose settings allow the key and who have a token.
         */
        fun sendPush(ids: List<String>, key: NotAllowingkey, title: String, body: String, payload: JSONObject?) {
            val qry = JSONObject().apply { put("userId", JSONObject().put("\$in", JSONArray(ids))) }
            ApiData.find<NotStt>(qry, null, object : ResAsyncCallback<List<NotStt>> {
                override fun OK(result: List<NotStt>) {
                    val tokens = result.filter { it.allowingMap?.get(key.key) ?: true }.mapNotNull { it.token }
                    if (tokens.isEmpty()) return
                    val push = JSONObject().apply {
                        put("registration_ids", JSONArray(tokens))
                        put("notification", JSONObject().put("title", title).put("body", body))
                        if (payload != null) put("data", payload)
                    }
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {}
                        override fun Fail(errStr: String) {}
                    }).execute(ReqIn(URL(PUSH_URL), push))
                }

                override fun Fail(errStr: String) {}
            })
        }
    }
}
