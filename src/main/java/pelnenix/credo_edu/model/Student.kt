/*
 * Student models one participant linked to a trainer, with kotlinx serialization and the three
 * Transient fields left out of the serialized form. changeState clears counters or score depending
 * on the new state. bookSession, subScribe and unsubcScribe each send one ApiData.update that
 * matches a row by objectId. They report through a callback that gets null on success or an error
 * string on failure. Equality and hashing use uid only.
 */
package pelnenix.credo_edu.model

import android.content.Context
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.model.ETUser
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

@Serializable
class Student {
    var objectId: String? = null
    var uid: String? = null
    var unm: String? = null
    var sessionId: String? = null
    var channelCode: String? = null
    var state: Int = 0
    var score: Int? = null
    var uploaded: MutableList<String> = arrayListOf()

    @kotlinx.serialization.Transient
    var pc: Int? = null
    @kotlinx.serialization.Transient
    var tc: Int? = null
    @kotlinx.serialization.Transient
    private var isPrepared = false
    constructor()
    constructor(user: ETUser) {
        uid = user.objectId
        unm = user.name
    }
    fun setPrepared(prepared:Boolean){
        isPrepared = prepared
    }
    /**
     * This is true only when both objectId and channelCode are set, and channelCode is set only
     * after bookSession succeeds; the isPrepared field is not read here.
     */
    fun isPrepared():Boolean{
        return objectId!= null && channelCode != null
    }

    /**
     * Moving to ready clears tc and pc, and moving to practice or evaluation clears score. Any
     * other value only updates state.
     */
    fun changeState(v: Int) {
        state = v
        if (v ==Status.ready.v) {
            tc = null
            pc = null
            return
        }
        if (v == Status.practice.v || v == Status.evaluation.v) {
            score = null
            return
        }
    }

    /**
     * Any other type, or null, makes the cast throw and falls through to false. Two students whose
     * uid is null compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return try {
            (other as Student).uid == uid
        } catch (err: Exception) {
            false
        }
    }

    /** Equal students, by uid, hash alike. */
    override fun hashCode(): Int = uid?.hashCode() ?: 0

    /**
     * This writes the trainer's code into the Student row matching this objectId. The local
     * channelCode changes only in OK, so a failed request leaves the student unprepared.
     */
    fun bookSession(tr: Trainer, callBack: (err: String?) -> Unit) {
        val cond = JSONObject()
        cond.put("objectId", this.objectId)
        val data = JSONObject()
        data.put("channelCode", tr.code)
        ApiData.update(
            Student::class.java.simpleName,
            cond,
            data,
            object : ResAsyncCallback<Boolean> {
                override fun OK(result: Boolean) {
                    this@Student.channelCode = tr.code
                    callBack(null)
                }

                override fun Fail(errStr: String) {
                    callBack(errStr)
                }
            }
        )
    }
    /**
     * The uid is copied into a local val so it stays non-null inside the callbacks.
     */
    fun subScribe(context: Context,trainer: Trainer, callBack: (err: String?) -> Unit){
        val uid = uid
        if(uid == null) {
            callBack(context.getString(R.string.session_not_ready_err_mes))
            return
        }
        // If the student is already listed, the call reports success without sending a request or
        // a push.
        if(trainer.studentsIds.contains(uid)){
            callBack(null)
            return
        }
        // The id is added locally first, because the update sends the whole list and replaces the
        // server's studentsIds with it.
        trainer.studentsIds.add(uid)
        val cond = JSONObject()
        cond.put("objectId", trainer.objectId)
        val data = JSONObject()
        data.put("studentsIds", JSONArray(trainer.studentsIds.toTypedArray()))
        ApiData.update(
            Trainer::class.java.simpleName,
            cond,
            data,
            object : ResAsyncCallback<Boolean> {
                override fun OK(result: Boolean) {
                    val list = listOf(trainer.tid) as List<String>
                    val title = context.getString(R.string.new_sub_tlt)
                    val body = "${unm ?: context.getString(R.string.unkwn_usr)} ${context.getString(R.string.st_follow_you)}"
                    // The push goes to the trainer's tid, and an unknown name falls back to the
                    // unkwn_usr string.
                    NotStt.sendPush(list, NotAllowingkey.subscribed,title, body ,null)
                    callBack(null)
                }

                override fun Fail(errStr: String) {
                    // The id is kept only once the server has it, so a retry writes it again.
                    trainer.studentsIds.remove(uid)
                    callBack(errStr)
                }
            }
        )
    }
    fun unsubcScribe(context: Context,trainer: Trainer, callBack: (err: String?) -> Unit){
        val uid = uid
        if(uid == null){
            callBack(context.getString(R.string.session_not_ready_err_mes))
            return
        }
        // An inactive trainer gets no request, and the call still reports success.
        if(trainer.isActive()) {
            trainer.studentsIds.remove(uid)
            val cond = JSONObject()
            cond.put("objectId", trainer.objectId)
            val data = JSONObject()
            data.put("studentsIds", JSONArray(trainer.studentsIds.toTypedArray()))
            ApiData.update(
                Trainer::class.java.simpleName,
                cond,
                data,
                object : ResAsyncCallback<Boolean> {
                    override fun OK(result: Boolean) {
                        callBack(null)
                    }

                    override fun Fail(errStr: String) {
                        callBack(errStr)
                    }
                }
            )
            return
        }
        callBack(null)
    }
}
