/*
 * Defines the trainer record that is kept both in a remote store and as one JSON string in
 * SharedPreferences, and the calls that change it. Each change builds a request through ApiData
 * and ApiUtz, and on success copies the new values into this object and rewrites the local cache
 * with writeCache, so the cache follows the last successful server change. schedule and
 * reloadStudents first check isActive, so activate (or a loaded active record) must come before
 * them. Times are kept as seconds since 1970 in Doubles. The lambda callbacks of activate,
 * schedule, reloadStudents, chnage and cancel get null on success or an error string, while load
 * and findSimilar hand back data or null.
 */
package pelnenix.credo_edu.model

import android.content.Context
import android.os.Handler
import com.google.gson.Gson
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ReqOut
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.api.findOne1
import pelnenix.cpr_training_self.model.ETUser
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Gson maps the fields by their Kotlin names, both for network payloads and for the cached copy,
 * so renaming a field changes the JSON keys the server and existing caches use.
 */
@Serializable
class Trainer() {
        /**
         * Server-side record id, null by default; every update below uses it as the filter, and
         * isActive needs it.
         */
        var objectId: String? = null
        /**
         * Owner's ETUser id, taken from user.objectId; load searches by it, and chnage uses it to
         * find Channel records by masterId.
         */
        var tid: String? = null
        var tnm: String? = null
        /**
         * Recipients of the push that schedule sends; reloadStudents replaces the whole list with
         * the server's copy.
         */
        var studentsIds: MutableList<String> = arrayListOf()
        /**
         * Activation time in seconds since 1970 (see to1970); 0.0 means not activated, which makes
         * isActive false.
         */
        var activated: Double = 0.0
        /**
         * Session time in seconds since 1970, set by schedule and reset to 0.0 by cancel.
         */
        var scheduled: Double = 0.0
        /**
         * Six-character code set by activate after checking that no trainer record already has it.
         */
        var code: String? = null
        var notice: String? = null

        /**
         * Links a new record to a user by id and name; every other field keeps its default until
         * upload or activate fills it.
         */
        constructor(user: ETUser) : this() {
                this.tid = user.objectId
                this.tnm = user.name
        }

        /**
         * A record counts as active only when it has a server id, a nonzero activation time and a
         * code; a fresh Trainer() fails all three.
         */
        fun isActive(): Boolean {
                return objectId != null && activated != 0.0 && code != null
        }

        /**
         * Sends the whole object as a Save request; on success the caller gets the trainer parsed
         * from the server reply, not this instance, and that reply is what gets cached.
         */
        fun upload(context: Context,  callBack: ResAsyncCallback<Trainer>) {
                // Wraps the caller's callback so every success path writes the cache before
                // passing the result on.
                var callback = object : ResAsyncCallback<Trainer> {
                        override fun OK(result: Trainer) {
                                Trainer.writeCache(context, result)
                                callBack.OK(result)
                        }
                        override fun Fail(errStr: String) {
                                callBack.Fail(errStr)
                        }
                }
                try {
                        val trJson = Gson().toJson(this)
                        val packet = ApiData.makePacket(Trainer::class.java.simpleName, PostAction.Save, trJson, null, null)
                        // A null packet is reported as wrong input without any network call.
                        if (packet == null) {
                                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                                return
                        }
                        ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                override fun OK(result: String) {
                                        // A reply that Gson cannot parse, or that parses to null,
                                        // is turned into the generic error string instead of a
                                        // success.
                                        val trainer = try {
                                                Gson().fromJson<Trainer>(result, Trainer::class.java)
                                        } catch (err : Exception) {
                                                err.printStackTrace()
                                                null
                                        }
                                        if (trainer == null) {
                                                callback.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                                                return
                                        }
                                        callback.OK(trainer)
                                }

                                override fun Fail(errStr: String) {
                                        callback.Fail(errStr)
                                }
                        }).execute(packet)
                } catch (err: Exception) {
                        // Only exceptions raised while building and starting the request land
                        // here; failures after execute arrive through the inner Fail.
                        callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                        return
                }
        }

        /**
         * Creates a fresh unused code, stores it with the current time on the server record found
         * by objectId, and on success copies both into this object and the cache. The callback
         * runs on the thread that called activate.
         */
        fun activate(context: Context, callBack: (String?) -> Unit) {
                // true while the given code is already used by some trainer
                val checkId: (String) -> Boolean = {code: String ->
                        val query =  JSONObject()
                        query.put("code", code)
                        val res = ReqOut<Trainer>(null)
                        val found = ReqOut<List<Trainer>>(null)
                        val out = ApiData.sendPacket(Trainer::class.java.simpleName, PostAction.Find, null, query, null)
                        if (out.isFail) {
                                found.errStr = out.errStr
                        } else {
                                // On success out.data holds the reply text, read here as a JSON
                                // array of trainer objects; entries Gson cannot map are skipped.
                                val resArr = JSONArray(out.data!!)
                                val list = ArrayList<Trainer?>()
                                for (idx in 0 until resArr.length()) {
                                        val obj = resArr.getJSONObject(idx)
                                        try {
                                                val item: Trainer = Gson().fromJson<Trainer>(obj.toString(), Trainer::class.java)
                                                if (found.data == null) {
                                                        found.data = ArrayList()
                                                }
                                                list.add(item)
                                        } catch (err : Exception) {
                                        }
                                }
                                // found.data always ends as a list, possibly empty, so a reply
                                // with no matches makes the lambda return false and the code
                                // counts as free.
                                found.data = list.filterNotNull()
                        }

                        if (!found.isFail && found.data != null && !found.data!!.isEmpty()) {
                                // Only the first match matters: any match at all means the code is
                                // taken.
                                res.data = found.data!!.first()
                        } else {
                                res.errStr = found.errStr
                        }
                        !res.isFail
                }

                // Builds i characters drawn uniformly from the 62 letters and digits using
                // SecureRandom; the first argument is ignored. With i = 6 there are 62^6 =
                // 56,800,235,584 possible codes.
                val gen: (String, Int) -> String = {
                        _: String, i: Int ->
                        var s = ""
                        val sym = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                        val s2 = sym.toCharArray()
                        val rnd = SecureRandom()
                        for (idx in 1..i) {
                                s += s2[rnd.nextInt(s2.size)]
                        }
                        s
                }
                // Created on the calling thread, so that thread needs a Looper; results are posted
                // back through it.
                val mainHandler = Handler()
                // The work runs on its own thread because checkId and this update both block on
                // the network.
                Thread(Runnable {
                        // Without a network connection the caller gets the network error.
                        if (!ApiUtz.isNetConnected()) { mainHandler.post { callBack(ApiUtz.ERR_STR_NETFAIL) }; return@Runnable  }
                        // Draws again until checkId finds no trainer with the code; a failed
                        // lookup also counts as free, so the loop ends there too.
                        var id = gen("", 6)
                        while (checkId(id)) {
                                id = gen("", 6)
                        }

                        val activateTime = to1970(System.currentTimeMillis())
                        val filter = JSONObject()
                        filter.put("objectId", this.objectId)
                        val updated = JSONObject().apply {
                                this.put("code", id)
                                this.put("activated", activateTime)
                        }
                        // This form of update returns its result directly instead of taking a
                        // callback.
                        var out = ApiData.update(Trainer::class.java.simpleName, filter, updated)
                        mainHandler.post(Runnable {
                                if (out.isFail) {
                                        callBack(out.errStr)
                                } else {
                                        // Local fields change only after the server accepted the
                                        // update, so on failure the object and cache keep their
                                        // old code and time.
                                        this@Trainer.code = id
                                        this@Trainer.activated = activateTime
                                        Trainer.writeCache(context, this@Trainer)
                                        callBack(null)
                                }

                        })


                }, "checkId").start()
        }

        /**
         * Stores the session time and notice on the server, then updates this object and the cache
         * and sends an invitation push to every id in studentsIds. An inactive record is refused
         * with a localized message and nothing is sent.
         */
        fun schedule(context: Context, at: Long, notice: String, callBack: (String?) -> Unit) {
                if (!this.isActive()) {
                        callBack(context.getString(R.string.session_not_ready_err_mes))
                        return
                }

                val filter = JSONObject().apply { put("objectId", this@Trainer.objectId) }
                val updated = JSONObject().apply {
                        // at is in milliseconds and is stored in seconds, the same unit as
                        // activated.
                        put("scheduled", to1970(at))
                        put("notice", notice)
                }
                // This update form takes a callback, so the work after it runs only when the
                // server answers.
                ApiData.update(Trainer::class.java.simpleName, filter, updated, object : ResAsyncCallback<Boolean> {
                        override fun OK(result: Boolean) {
                                this@Trainer.scheduled = to1970(at)
                                this@Trainer.notice = notice
                                Trainer.writeCache(context, this@Trainer)
                                // code is non-null here because isActive passed at entry; the push
                                // payload carries it.
                                val mess = JSONObject().apply { put("code", this@Trainer.code!!) }
                                val title = context.getString(R.string.scheld_session)
                                // Falls back to a localized placeholder name when tnm is null.
                                val body = (tnm ?: context.getString(R.string.unkwn_usr)) + " " + context.getString(R.string.made_session)
                                NotStt.sendPush(this@Trainer.studentsIds.toList(), NotAllowingkey.inviteMess, title, body, mess)
                                callBack(null)
                        }

                        override fun Fail(errStr: String) {
                                callBack(errStr)
                        }
                })


        }


        /**
         * Fetches this trainer's server record by objectId and copies only its studentsIds into
         * this object and the cache. If no record comes back the callback still gets null, and an
         * inactive record is refused up front.
         */
        fun reloadStudents(context: Context, callBack: (String?) -> Void?) {
                if (!this.isActive()) {
                        callBack(context.getString(R.string.session_not_ready_err_mes))
                        return
                }
                val query = JSONObject().apply { put("objectId", this@Trainer.objectId) }
                // findOne1 wraps this object, and the list built from the reply below is handed to
                // the wrapper.
                var callback = object : ResAsyncCallback<Trainer?> {
                        override fun OK(result: Trainer?) {
                                if(result != null) {
                                      // The reply's list replaces the local one; other fields of
                                      // the fetched record are dropped.
                                      this@Trainer.studentsIds = result.studentsIds
                                      Trainer.writeCache(context, this@Trainer)
                                }
                                callBack(null)
                        }
                        override fun Fail(errStr: String) {
                                callBack(errStr)
                        }

                }.findOne1()
                val packet = ApiData.makePacket(Trainer::class.java.simpleName, PostAction.Find, null, query, null)
                if (packet == null) {
                        callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                        return
                }
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {
                                val trsList = ArrayList<Trainer?>()
                                try {
                                        // A reply that is not a JSON array yields an empty list
                                        // rather than a failure; single bad entries are logged and
                                        // skipped.
                                        val out = JSONArray(result)
                                        for (idx in 0 until out.length()) {
                                                val trObj = out.getJSONObject(idx)
                                                try {
                                                        val item: Trainer = Gson().fromJson<Trainer>(trObj.toString(), Trainer::class.java)
                                                        trsList.add(item)
                                                } catch (err: Exception) {
                                                        err.printStackTrace()
                                                }
                                        }
                                } catch (err: Exception) {
                                }
                                callback.OK(trsList.filterNotNull())
                        }
                        override fun Fail(errStr: String) {
                                callback.Fail(errStr)
                        }

                }).execute(packet)

        }


        /**
         * Renames the trainer on a background thread: first the Trainer record's tnm, then
         * masterName on Channel records whose masterId is this trainer's tid.
         */
        fun chnage(context: Context, newName: String,  callBack: (String?) -> Unit) {
                val mainHandler = Handler()
                Thread(Runnable {
                        val filter = JSONObject().apply { put("objectId", this@Trainer.objectId) }
                        val updateds = JSONObject().apply {put("tnm", newName) }
                        // Only this update's result decides what the callback gets; the Channel
                        // update's outcome is not read.
                        val out = ApiData.update(Trainer::class.java.simpleName, filter, updateds)
                        val changeNameInChannel = JSONObject().apply { put("masterId", this@Trainer.tid) }
                        val updateds2 = JSONObject().apply {put("masterName", newName) }
                        ApiData.update(Channel::class.java.simpleName, changeNameInChannel, updateds2)
                        // Posted through the Handler made on the calling thread, so the callback
                        // and the field change run there.
                        mainHandler.post(Runnable {
                                if (out.isFail) {
                                        callBack(out.errStr)
                                } else {
                                        this@Trainer.tnm = newName
                                        Trainer.writeCache(context, this@Trainer)
                                        callBack(null)
                                }

                        })
                }).start()

        }

        /**
         * Clears the scheduled session on the server and locally. An inactive record has nothing
         * to cancel and reports success at once.
         */
        fun cancel(context: Context, callBack: (String?) -> Unit) {
                if (!this.isActive()) {
                        callBack(null)
                        return
                }

                val filter = JSONObject().apply { put("objectId", this@Trainer.objectId) }
                val updated = JSONObject().apply {
                        put("scheduled", 0)
                        // The server gets an empty notice, while the local object is set to null
                        // below.
                        put("notice", "")
                }
                ApiData.update(Trainer::class.java.simpleName, filter, updated, object : ResAsyncCallback<Boolean> {
                        override fun OK(result: Boolean) {
                                this@Trainer.scheduled = 0.0
                                this@Trainer.notice = null

                                Trainer.writeCache(context, this@Trainer)
                                callBack(null)
                        }

                        override fun Fail(errStr: String) {
                                callBack(errStr)
                        }
                })

        }

        /**
         * Converts milliseconds to seconds with a fraction kept, for example 90,500 ms becomes
         * 90.5.
         */
        fun to1970(millis: Long): Double {
                return millis.toDouble() / 1000
        }

        /**
         * The companion's vars are shared by every caller in the process, and the cache lives
         * under one fixed key in the preferences file named by TAG.
         */
        companion object {
                private val TAG = "TRAINER"
                var instance = Trainer()
                var tmpStudents: List<Student>? = null
                var tmpHistory: List<History>? = null

                /**
                 * Returns null when nothing has been cached yet; otherwise it rebuilds the trainer
                 * that writeCache saved last.
                 */
                fun loadCache(context: Context): Trainer? {
                        val key = "localSavedTrainer"
                        val sPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                        val trainerJson = sPref.getString(key, null)
                        return if (trainerJson == null) {
                                null
                        } else {
                                Gson().fromJson<Trainer>(trainerJson, Trainer::class.java)
                        }
                }

                /**
                 * Passing null deletes the cached trainer; any other value replaces it.
                 */
                fun writeCache(context: Context, tr: Trainer?) {
                        val key = "localSavedTrainer"
                        val sPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                        if (tr == null) {
                                sPref.remove(key).commit()
                                return
                        }

                        try {
                                val trJson = Gson().toJson(tr)
                                // commit writes synchronously, so a loadCache right after sees the
                                // new value; a failure to serialize leaves the old value in place.
                                sPref.putString(key, trJson).commit()
                        }
                        catch (err : Exception) {

                        }
                }

                /**
                 * Looks up the trainer owned by user id id, caching it if found. Both a failed
                 * request and a missing record reach callBack as null.
                 */
                fun load(id: String, context: Context, callBack: (Trainer?) -> Unit) {
                        // Searches by tid, the owner's user id, not by the record's objectId.
                        val query = JSONObject().apply { put("tid", id) }
                        var callback = object : ResAsyncCallback<Trainer?> {
                                override fun OK(result: Trainer?) {
                                        if(result != null) {
                                                Trainer.writeCache(context, result)
                                        }
                                        callBack(result)
                                }
                                override fun Fail(errStr: String) {
                                        callBack(null)
                                }

                        }.findOne1()
                        val packet = ApiData.makePacket(Trainer::class.java.simpleName, PostAction.Find, null, query, null)
                        if (packet == null) {
                                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                                return
                        }
                        ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                override fun OK(result: String) {
                                        val trsList = ArrayList<Trainer?>()
                                        try {
                                                val out = JSONArray(result)
                                                for (idx in 0 until out.length()) {
                                                        val trObj = out.getJSONObject(idx)
                                                        try {
                                                                val item: Trainer = Gson().fromJson<Trainer>(trObj.toString(), Trainer::class.java)
                                                                trsList.add(item)
                                                        } catch (err: Exception) {
                                                                err.printStackTrace()
                                                        }
                                                }
                                        } catch (err: Exception) {
                                        }
                                        callback.OK(trsList.filterNotNull())
                                }
                                override fun Fail(errStr: String) {
                                        callback.Fail(errStr)
                                }

                        }).execute(packet)
                }

                /**
                 * Asks the server for trainers whose code matches the given text as a regular
                 * expression, so a partial code can match several records. A request failure gives
                 * null, while no matches give an empty list.
                 */
                fun findSimilar(code: String, callBack: (List<Trainer>?) -> Unit) {
                        // Builds a query of the form code: { $regex: code }, so characters in code
                        // that have a regex meaning are not matched literally.
                        val queryObj = JSONObject().apply { put("\$regex", code) }
                        val pack = JSONObject().apply { put("code", queryObj) }
                       var callback = object : ResAsyncCallback<List<Trainer>> {
                                override fun OK(result: List<Trainer>) {
                                        callBack(result)
                                }
                                override fun Fail(errStr: String) {
                                       callBack(null)
                                }

                        }
                        val packet = ApiData.makePacket(Trainer::class.java.simpleName, PostAction.Find, null, pack, null)
                        if (packet == null) {
                                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                                return
                        }
                        ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                override fun OK(result: String) {
                                        val trsList = ArrayList<Trainer?>()
                                        try {
                                                val out = JSONArray(result)
                                                for (idx in 0 until out.length()) {
                                                        val trObj = out.getJSONObject(idx)
                                                        try {
                                                                val item: Trainer = Gson().fromJson<Trainer>(trObj.toString(), Trainer::class.java)
                                                                trsList.add(item)
                                                        } catch (err: Exception) {
                                                                err.printStackTrace()
                                                        }
                                                }
                                        } catch (err: Exception) {
                                        }
                                        // A reply that cannot be read as an array still counts as
                                        // success, with an empty list.
                                        callback.OK(trsList.filterNotNull())
                                }
                                override fun Fail(errStr: String) {
                                        callback.Fail(errStr)
                                }

                        }).execute(packet)
                }
        }

}
