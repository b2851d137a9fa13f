/*
 * Runs the trainer's side of a live training channel: it finds or saves the trainer's Channel
 * record through the remote API, drives a SocketHandler, and publishes state through three
 * BehaviorSubjects (master, stds, isEntered). Control goes in steps: load or create puts a Channel
 * into master, enterSocket connects, connected() enters the room named by the channel's
 * inviteCode, and the master() event sets isEntered to true. Once entered, each change method
 * writes one field to the server's Channel record, then sends a typed JSON message to the room or
 * to one destination. Socket events come back through the SocketCallback overrides, which update
 * the local state and are passed on to the outer socketCallback. skHandler is only created in
 * load, so until load runs the socket calls do nothing.
 */
package pelnenix.credo_edu.socket

import android.content.Context
import android.os.Handler
import com.google.gson.Gson
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ReqOut
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.credo_edu.model.CMD
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Status
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.model.Trainer
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements SocketCallback itself so that SocketHandler reports to this class, which updates its
 * subjects and then forwards each event to the outer socketCallback.
 */
class SocketMaster(
    private val context : Context,
    private val socketCallback: SocketCallback
) : SocketCallback {

    companion object{
        private const val TAG = "SOCKET_MASTER"
        /**
         * Thread name for the background record writes started by exit and close.
         */
        private const val QUE_NAME = "accessByMaster"
    }

    /**
     * loadStudents posts its stds emission through this handler.
     */
    var uiHandler : Handler = Handler()    //외부에서 UI Thread 에서 실행될 수 있도록 하기 위함
    /**
     * An empty Channel() stands for "no channel": load, client, exit and close test objectId for
     * null to tell a real channel from it.
     */
    val master : BehaviorSubject<Channel> = BehaviorSubject.createDefault(Channel())
    /**
     * client, exit and close change this list in place and then re-emit the same instance, so
     * subscribers receive the object they already hold.
     */
    val stds : BehaviorSubject<MutableList<Student>> = BehaviorSubject.createDefault(mutableListOf())
    /**
     * Becomes true only in the master() event; error, disconnected and initSocket set it back to
     * false, and every send or change method refuses to act unless it is true.
     */
    val isEntered : BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Needs both a connected handler and an active channel; any exception during the check counts
     * as not connected.
     */
    fun isConnected() : Boolean{
        return try {
            skHandler?.isConnected == true && master.value!!.isActive()
        }catch (e:Exception){
            false
        }
    }

    /**
     * Resets every subject before disconnecting but keeps skHandler, so a later load reuses the
     * same handler.
     */
    fun initSocket(){
        master.onNext(Channel())
        stds.onNext(mutableListOf())
        isEntered.onNext(false)
        skHandler?.disconnect()
    }

    private var skHandler : SocketHandler? = null

    /**
     * The callback receives null when a channel is already loaded or an open one is found;
     * otherwise it receives an error string.
     */
    fun load(user: ETUser, callback: (String?) -> Unit){

        if(skHandler == null){
            skHandler = SocketHandler(context, this)
        }

        // An already loaded channel skips the server query completely.
        if(master.value?.objectId != null){
            callback(null)
            return
        }

        if(!user.isIn()){
            callback("No user..")
            return
        }

        // Matches channels owned by this user that have not ended.
        val whereCmd = JSONObject()
        whereCmd.put("masterId", user.objectId)
        whereCmd.put("isEnd", false)

        // A null result stores an empty Channel, so master is reset and the caller gets "Not
        // active".
        val renew = object : ResAsyncCallback<Channel?>{
            override fun OK(result: Channel?) {
                master.onNext(result ?: Channel())
                callback(if(result == null) "Not active" else null)
            }

            override fun Fail(errStr: String) {
                callback(errStr)
            }
        }
        // hands the first found channel (or null) to renew
        val send = object : ResAsyncCallback<List<Channel>>{
            override fun OK(result: List<Channel>) = renew.OK(result.firstOrNull())

            override fun Fail(errStr: String) = renew.Fail(errStr)
        }
        val className = Channel::class.java.simpleName

        // If the packet cannot be built, the call fails with REQ_FAIL_WRONG_INPUT and makes no
        // network request.
        val req = ApiData.makePacket(className, PostAction.Find, null, whereCmd, null) ?:
            return send.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)

        ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String>{
            override fun OK(result: String) {
                val items = mutableListOf<Channel>()

                // A body that is not a JSON array leaves items empty, so the caller gets "Not
                // active" and no failure. Items that fail to parse are skipped: from three objects
                // where the second is bad, items holds two and the first one is used.
                try {
                    val array = JSONArray(result)
                    val length = array.length()
                    for(i in 0 until length){
                        val item = array.getJSONObject(i)
                        try {
                            val channel = Gson().fromJson(item.toString(), Channel::class.java)
                            items.add(channel)
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }catch (_: Exception){}

                send.OK(items.filterNotNull())
            }

            override fun Fail(errStr: String) = send.Fail(errStr)

        }).execute(req)
    }

    /**
     * Saves a new Channel built from the trainer and the setting, then stores the server's
     * returned copy, not the local model, in master.
     */
    fun create(trainer: Trainer, stt: Setting, callback: (String?) -> Unit){
        if(trainer.code == null) return callback("Trainer is not activated..")

        val model = Channel(trainer, stt)
        val renew = object : ResAsyncCallback<Channel>{
            override fun OK(result: Channel){
                master.onNext(result)
                callback(null)
            }

            override fun Fail(errStr: String) = callback(errStr)
        }

        try {
            val dat  = Gson().toJson(model)
            val cName = Channel::class.java.simpleName
            val req = ApiData.makePacket(cName, PostAction.Save, dat, null, null) ?:
                return renew.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)

            ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String>{
                override fun OK(result: String) {
                    var mdl : Channel? = null
                    try {
                        mdl = Gson().fromJson(result, Channel::class.java)
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                    // A save response that cannot be parsed is reported as REQ_FAIL_ERR_STR.
                    if(mdl == null) renew.Fail(ApiUtz.REQ_FAIL_ERR_STR) else renew.OK(mdl)
                }

                override fun Fail(errStr: String) = renew.Fail(errStr)

            }).execute(req)
        }catch (e: Exception){ renew.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT) }
    }

    /**
     * Fetches the Student records for the channel's uid list on a background thread and replaces
     * stds with them. A failed or empty result leaves stds unchanged and reports nothing.
     */
    fun loadStudents(){
        val uids = master.value!!.students
        if(uids.isEmpty()) return
        Thread(Runnable {
            val input = JSONObject()
            // Students are matched against the channel's whole uid list.
            input.put("\$in", JSONArray(uids))

            val where = JSONObject()
            where.put("uid", input)

            val res = ReqOut<List<Student>>(null)
            val found = ReqOut<List<Student>>(null)

            val stdCName = Student::class.java.simpleName
            val out = ApiData.sendPacket(stdCName, PostAction.Find, null, where, null)

            if(out.isFail) found.errStr = out.errStr
            else{
                val resArr = JSONArray(out.data!!)
                val list = mutableListOf<Student?>()
                for(i in 0 until resArr.length()){
                    val item = resArr.getJSONObject(i)
                    try {
                        val std = Gson().fromJson(item.toString(), Student::class.java)
                        if(found.data == null) found.data = mutableListOf()
                        list.add(std)
                    }catch (_: Exception){}
                }
                found.data = list.filterNotNull()
            }

            val array = found.data
            // An empty result is treated like a failure, so stds is never replaced with an empty
            // list here.
            if(found.isFail || array.isNullOrEmpty()) res.errStr = found.errStr
            else res.data = found.data!!

            if(res.isFail) return@Runnable

            // Emits through uiHandler so subscribers receive the new list on that handler's
            // thread.
            uiHandler.post{ this.stds.onNext(res.data!!.toMutableList()) }

        }, TAG).start()
    }

    /**
     * Only opens the connection; entering the room happens later in connected().
     */
    fun enterSocket(){
        if(ApiUtz.isOnline(context) && !isConnected()){
            socketCallback.processing(true)
            skHandler?.connect()
        }
    }

    /**
     * Closes only a room that has been entered, using the channel's inviteCode as the room name.
     */
    fun closeSocket(){
        if(ApiUtz.isOnline(context) && isConnected() && isEntered.value == true){
            socketCallback.processing(true)
            skHandler?.close(master.value!!.inviteCode!!, null)
        }
    }

    fun disconnectSocket(){
        skHandler?.disconnect()
    }

    /**
     * The change methods share one pattern: check readiness, set the local master field, update
     * the server record by objectId, and on success send the message to the room, or to dest when
     * it is given. The local field stays changed even if the server update fails.
     */
    fun changeMode(to:Status, dest: String? = null, callback: (String?) -> Unit){
        if(!ApiUtz.isOnline(context) || !isConnected() || isEntered.value != true){
            return callback("Not ready..")
        }

        // A Status with no CMD mapping returns here and never calls the callback.
        val cmd = to.toCMD() ?: return
        master.value!!.current = to.v

        val renewWhere = JSONObject()
        renewWhere.put("objectId", master.value!!.objectId!!)

        val newParams = JSONObject()
        newParams.put("current", to.v)

        val renew = object : ResAsyncCallback<Boolean>{
            override fun OK(result: Boolean)
            {
                val data = JSONObject()
                data.put("type", SocketDataType.mode.value)
                data.put("dat", cmd.v)
                distribute(data, master.value!!.inviteCode!!, dest, callback)
            }

            override fun Fail(errStr: String) = callback(errStr)
        }

        val cName = Channel::class.java.simpleName
        ApiData.update(cName, renewWhere, newParams, renew)
    }

    /**
     * Sends the value as dat under the bpm type once the server record is updated.
     */
    fun changeBpm(bpm: Double, dest: String? = null, callback: (String?) -> Unit){

        if(!ApiUtz.isOnline(context) || !isConnected() || isEntered.value != true){
            return callback("Not ready...")
        }

        master.value!!.bpm = bpm
        val renewWhere = JSONObject()
        renewWhere.put("objectId", master.value!!.objectId!!)

        val newParams = JSONObject()
        newParams.put("bpm", bpm)

        val renew = object : ResAsyncCallback<Boolean>{
            override fun OK(result: Boolean)
            {
                val data = JSONObject()
                data.put("type", SocketDataType.bpm.value)
                data.put("dat", bpm)
                distribute(data, master.value!!.inviteCode!!, dest, callback)
            }

            override fun Fail(errStr: String) = callback(errStr)
        }

        val cName = Channel::class.java.simpleName
        ApiData.update(cName, renewWhere, newParams, renew)
    }

    /**
     * Stores the depth range locally and on the server as two fields, then sends it as one array.
     */
    fun changeScale(min: Float, max: Float, dest: String? = null, callback: (String?)-> Unit){

        if(!ApiUtz.isOnline(context) || !isConnected() || isEntered.value != true){
            return callback("Not ready...")
        }
        master.value!!.minDepth = min
        master.value!!.maxDepth = max

        val renewWhere = JSONObject()
        renewWhere.put("objectId", master.value!!.objectId!!)

        val newParams = JSONObject()
        newParams.put("minDepth", min)
        newParams.put("maxDepth", max)

        val renew = object : ResAsyncCallback<Boolean>{
            override fun OK(result: Boolean)
            {
                val data = JSONObject()
                data.put("type", SocketDataType.range.value)
                // For min 3.0 and max 6.0 the message carries dat [3.0, 6.0].
                data.put("dat", JSONArray(listOf(min, max)))   //List 형태로 전달
                distribute(data, master.value!!.inviteCode!!, dest, callback)
            }

            override fun Fail(errStr: String) = callback(errStr)
        }

        val cName = Channel::class.java.simpleName
        ApiData.update(cName, renewWhere, newParams, renew)
    }

    /**
     * Same flow as changeBpm, but for the ev_duration field and the duration type.
     */
    fun changeDuration(dur: Double, dest: String? = null, callback: (String?) -> Unit){
        if(!ApiUtz.isOnline(context) || !isConnected() || isEntered.value != true){
            return callback("Not ready...")
        }

        master.value!!.ev_duration = dur
        val renewWhere = JSONObject()
        renewWhere.put("objectId", master.value!!.objectId!!)

        val newParams = JSONObject()
        newParams.put("ev_duration", dur)

        val renew = object : ResAsyncCallback<Boolean>{
            override fun OK(result: Boolean)
            {
                val data = JSONObject()
                data.put("type", SocketDataType.duration.value)
                data.put("dat", dur)
                distribute(data, master.value!!.inviteCode!!, dest, callback)
            }

            override fun Fail(errStr: String) = callback(errStr)
        }

        val cName = Channel::class.java.simpleName
        ApiData.update(cName, renewWhere, newParams, renew)
    }

    /**
     * Overload that sends a type with no payload to one destination.
     */
    fun send(type: SocketDataType, to: String, callback: (String?) -> Unit) = send(type, null, to, callback)

    /**
     * dat is left out of the message when it is null, and a null target sends to the whole room.
     */
    fun send(type: SocketDataType, dat: Any?, to: String? = null, callback: (String?) -> Unit){
        if(!ApiUtz.isOnline(context) || !isConnected() || isEntered.value != true){
            return callback("Not Ready...")
        }
        val data = JSONObject()
        data.put("type", type.value)
        if(dat != null) data.put("dat", dat)
        distribute(data, master.value!!.inviteCode!!, to, callback)
    }

    /**
     * Marks the work as in progress before handing it to the handler; the callback gets null on
     * success or the error string.
     */
    private fun distribute(dat: JSONObject, room: String, dest: String?, callBack: (String?) -> Unit)
    {
        socketCallback.processing(true)
        skHandler?.distribute(dat, room, dest, object : ResAsyncCallback<Boolean>{
            override fun OK(result: Boolean) { callBack(null) }
            override fun Fail(errStr: String) = callBack(errStr)
        })
    }

    /**
     * Sends the audio file to the whole room; there is no destination parameter.
     */
    fun send(audio: File, callback: (String?) -> Unit)
    {
        if(!ApiUtz.isOnline(context) || !isConnected() || isEntered.value != true){
            return callback("Not ready...")
        }

        skHandler?.send(audio, master.value!!.inviteCode!!, object : ResAsyncCallback<Boolean>{
            override fun OK(result: Boolean) { callback(null) }
            override fun Fail(errStr: String) = callback(errStr)
        })
    }

    //arrival from socket....................................................
    override fun processing(start: Boolean) {
        super.processing(start)
        // Forwards the busy state to the outer callback, as the other events do.
        socketCallback.processing(start)
    }

    override fun error(req: SocketAction) {
        // Any socket error also means the room is no longer entered.
        super.error(req)
        isEntered.onNext(false)
        socketCallback.error(req)
    }

    override fun connected() {
        super.connected()

        // With no invite code there is no room to enter, so the connection is dropped.
        if(master.value!!.inviteCode == null){
            disconnectSocket()
            return
        }

        socketCallback.processing(true)
        Print.e(TAG, "Let's enter the socket...")
        val room = master.value!!.inviteCode!!
        skHandler?.masterEnter(room, null)
    }

    override fun disconnected() {
        super.disconnected()
        isEntered.onNext(false)
    }

    /**
     * The server has confirmed this client as master: the sessionId is stored, isEntered turns
     * true and the current mode is reported, with CMD.ready as the fallback when it does not map
     * to a Status.
     */
    override fun master(sessionId: String, prevCmd: CMD?) {
        super.master(sessionId, prevCmd)

        master.value!!.sessionId = sessionId

        isEntered.onNext(true)

        val cmd = Status.build(master.value!!.current)?.toCMD() ?: CMD.ready
        socketCallback.master(sessionId, cmd)
    }

    /**
     * A student joined: their uid is added to the channel's list once, and stds is updated in
     * place or appended, matched with indexOf and Student's equality.
     */
    override fun client(student: Student, masterSessionId: String?) {
        super.client(student, masterSessionId)

        if(master.value?.objectId == null) return

        if(!master.value!!.students.contains(student.uid))
            master.value!!.students.add(student.uid!!)

        val index = stds.value!!.indexOf(student)
        val items = stds.value!!

        if(index != -1) items[index] = student
        else items.add(student)

        stds.onNext(items)
    }

    override fun upload(dat: JSONObject) {
        super.upload(dat)
        socketCallback.upload(dat)
    }

    /**
     * A session left: the student is found by sessionId, their uid is removed from the channel and
     * the new students array is saved in the background, then the student is removed from stds.
     */
    override fun exit(sessionId: String) {
        super.exit(sessionId)

        if(master.value?.objectId == null) return

        try {
            // With no matching session indexOfFirst returns -1, the index access below throws, and
            // the catch leaves everything unchanged.
            val index = stds.value!!.indexOfFirst { item -> item.sessionId == sessionId }
            val uid = stds.value!![index].uid

            // DB 에 반영..
            val idx = master.value!!.students.indexOf(uid)
            if(idx != -1){
                master.value!!.students.removeAt(idx)
                Thread(Runnable {
                    val renewWhere = JSONObject()
                    renewWhere.put("objectId", master.value!!.objectId!!)

                    val newParams = JSONObject()
                    newParams.put("students", JSONArray(master.value!!.students))

                    val cName = Channel::class.java.simpleName
                    ApiData.update(cName, renewWhere, newParams)

                },QUE_NAME).start()
            }

            val items = stds.value!!
            items.removeAt(index)
            stds.onNext(items)
        }catch (_: Exception) {}
    }

    override fun distribute(dat: JSONObject) {
        super.distribute(dat)
    }

    override fun audio(dat: ByteArray) {
        super.audio(dat)
    }

    /**
     * Disconnects, deletes the channel record on a background thread, then clears stds, resets
     * master and tells the outer callback.
     */
    override fun close() {
        super.close()
        skHandler?.disconnect()

        if(master.value?.objectId != null){
            // Captured before master is reset below, so the thread serializes the channel being
            // closed and not the empty one.
            val dat = master.value!!
            Thread(Runnable {
                val req = ReqOut<Boolean>(false)

                try {
                    val dat2 = Gson().toJson(dat)
                    val cName = Channel::class.java.simpleName
                    val input = ApiData.sendPacket(cName, PostAction.Remove, dat2, null, null)

                    if(input.isFail){
                        req.errStr = input.errStr
                    }else{
                        req.data = true
                    }

                }catch (e: Exception) { }

            }, QUE_NAME).start()
        }

        val items = stds.value!!
        items.clear()
        stds.onNext(items)
        master.onNext(Channel())

        socketCallback.close()
    }
}
