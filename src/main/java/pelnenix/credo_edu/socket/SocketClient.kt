/*
 * Runs the student side of a live training session: it finds or creates the user's Student record
 * in the remote database, connects through SocketHandler, enters the channel, and then streams
 * local measurements to the master device. The expected order is load (which creates the handler
 * and the student), then enter, then the connected callback, which asks to join the channel, then
 * the client callback, which marks the session entered and calls bind. bind subscribes to the
 * UploadBuff streams and forwards each change to the master through upload, and some changes are
 * also written to the remote database on a background thread. Messages from the master arrive in
 * distribute and are sent on to dataCallback. disconnected undoes bind through unbind.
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
import pelnenix.cpr_training_self.utils.SingleScheduler
import pelnenix.credo_edu.Utils.AudioCallback
import pelnenix.credo_edu.Utils.AudioHandler
import pelnenix.credo_edu.model.CMD
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Student

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class SocketClient(private val context: Context, private val socketCallback: SocketCallback, private val dataCallback: SocketDataReceived, private val audioCallback: AudioCallback): SocketCallback{

    /**
     * Created lazily in load; until then enter, upload and closeSocket reach the handler only
     * through safe calls and do nothing.
     */
    private var skHandler: SocketHandler? = null
    private val audioHandler = AudioHandler(context, audioCallback)
    /**
     * Holds the master's Channel; its sessionId is filled in by the master and client callbacks
     * and is the target of every upload. closeSocket replaces it with a fresh Channel.
     */
    var master = BehaviorSubject.createDefault(Channel())
    /**
     * Holds the current Student, which load replaces. Session fields are changed in place on this
     * value rather than by emitting a new one.
     */
    var client = BehaviorSubject.createDefault(Student())
    private var timer: SingleScheduler? = null
    private val buff = UploadBuff()
    /**
     * Holds every subscription made by bind, so one dispose call in unbind or the next bind stops
     * all of them.
     */
    private var disposable: CompositeDisposable? = CompositeDisposable()
    /**
     * True only between the client callback and disconnected. upload sends nothing while it is
     * false.
     */
    val isEntered = BehaviorSubject.createDefault(false)
    private val mainHandler = Handler()
    companion object {
        private val TAG = "SOCKET_CLIENT"
    }

    override fun upload(dat: JSONObject) {
        super.upload(dat)
    }

    fun getBuff(): UploadBuff{
        return buff
    }

    /**
     * Is false when the handler does not exist yet, when it reports not connected, or when
     * anything in the check throws. Otherwise the result is the student's own isPrepared.
     */
    fun isPrepared():Boolean{
        try{
            return if(skHandler?.isConnected ?: false){
                client.value!!.isPrepared()
            }else
                false
        }catch (e: Exception){
            return false
        }
    }

    /**   data bind - performance analyze   **/
    private fun bind(){
        Print.i(TAG, "socket client bind->")
        // Any earlier subscriptions are disposed first; without this, a second client callback
        // would send every value to the master twice.
        disposable?.dispose()
        disposable = CompositeDisposable()

        // With a 500 ms window and a size of 1, buffer emits a one-item list as soon as a bpm
        // value arrives, and an empty list when 500 ms pass with no value.
        val bpmMills = 500L
        val bpmTimeUnit = TimeUnit.MILLISECONDS
        val bpmBufferSize = 1

        // when angle section changed (*it means that only on upload time, to master)
        disposable?.add(Observables.combineLatest(buff.isUpload, buff.angleSection.distinctUntilChanged()).subscribe{
            if(it.first){
                Print.d(TAG, "upload new angleSeciton value: ${it.second}")
                upload(UploadType.angleSection, it.second)// send angle-section value to master device!
            }
        })

        // when depth changed (*it means that only on upload time, to master)
        disposable?.add(Observables.combineLatest(buff.isUpload, buff.depth).subscribe{
            if(it.first){
                Print.d(TAG, "upload depth info to master: ${it.second}")
                upload(UploadType.depth, it.second)// send averaged depth value to master device!
            }
        })

        // when bpm changed (*it means that only on upload time, to master)
        disposable?.add(Observables.combineLatest(buff.isUpload, buff.bpm.buffer(bpmMills, bpmTimeUnit, AndroidSchedulers.mainThread(), bpmBufferSize)).subscribe{
            if(it.first){
                // The empty lists produced by the quiet 500 ms windows end up here and are
                // skipped.
                val last = it.second.firstOrNull() ?: return@subscribe
                Print.d(TAG, "upload bpm info to master: $last")
                upload(UploadType.bpm, last)// send bpm value to master device!
            }
        })


        //         my mode changed to a state worth uploading -> sync with remote db and master
        disposable?.add(buff.currentMode.distinctUntilChanged().subscribe{
            if(it.isUploadMeaningFull() && client.value!!.isPrepared()){
                client.value!!.state = it.v
                Thread({
                    val arg = JSONObject().apply { put("objectId", client.value!!.objectId!!) }
                    val newArg = JSONObject().apply { put("state", it.v) }

                    ApiData.update(Student::class.java.simpleName, arg, newArg)

                }, "clientMode").start();
                upload(UploadType.modeChanged, it.v)// upload my state to master when there is change in my state
            }
        })


//          on count buff changed, sync with upload methods
        disposable?.add(buff.countBuff.skip(1).subscribe{
            // For example, countChanged(8, 10) sends the array [8,10] as dat.
            upload(UploadType.count, JSONArray(arrayListOf(it.proper, it.total)))// send count values to master device!
        })

//         on client's score changed -> upload to remote db
        disposable?.add(buff.score.subscribe { score ->
            client.value!!.objectId?.let{
                Thread({
                    val arg = JSONObject().apply { put("objectId", it) }
                    val newArg = JSONObject().apply { put("score", score) }

                    ApiData.update(Student::class.java.simpleName, arg, newArg)

                }, "clientScore").start();
                upload(UploadType.score, score)
            }

        })

//         on reports saved -> upload to remote db
        disposable?.add(buff.saveReports.subscribe {
            // An empty report list, or a student without an objectId, is ignored. The whole list
            // is stored as the remote uploaded field, but only the last report is sent to the
            // master.
            if(it.isNotEmpty() && client.value?.objectId != null){

                Thread({
                    val arg = JSONObject().apply { put("objectId", client.value!!.objectId!!) }
                    val newArg = JSONObject().apply { put("uploaded", JSONArray(it)) }

                    ApiData.update(Student::class.java.simpleName, arg, newArg)

                }, "clientScore").start();
                it.last().run {
                    upload(UploadType.reportUploaded, this)
                }
            }
        })


    }






    /**
     * Feeds the count subscription set up in bind; nothing is sent until bind has run.
     */
    fun countChanged(proper: Int, total: Int){
        buff.countBuff.onNext(CountBuff(proper, total))
    }


    /**
     * Also resets the buffer values. A new CompositeDisposable is only created by the next bind.
     */
    fun unbind(){
        disposable?.dispose()
        buff.initBuff()
        Print.i(TAG, "socket client unbind...->")
    }


    /**
     * Reports through callBack: null means a student is now in client, and any other value is an
     * error message. Because the handler is created here, load must run before enter.
     */
    fun load(user: ETUser, callBack: (message: String?) -> Unit){
        if(skHandler == null){
            skHandler = SocketHandler(context, this)
        }
        Print.w(TAG, "let's load student, isIn? : ${user.isIn()}")
        if(user.isIn()){

            val arg = JSONObject().apply { put("uid", user.objectId!!) }

            // Receives the first matching student or null. When it is null, a new Student built
            // from the user is saved and the saved copy becomes the client.
            val callback = object: ResAsyncCallback<Student?>{
                override fun OK(result: Student?) {
                    Print.e(TAG, "load cli result: ${result}")
                    if(result != null){
                        client.onNext(result)
                        callBack(null)
                    }else{
                        val cli = Student(user)
                        Print.e(TAG, "Let's save new cli")
                        val onSaved = object: ResAsyncCallback<Student>{
                            override fun OK(result: Student) {
                                Print.w(TAG, "new cli saving result $result")
                                client.onNext(result)
                                callBack(null)
                            }

                            override fun Fail(errStr: String) {
                                Print.w(TAG, "saving new cli fail..$errStr")
                                callBack(errStr)
                            }
                        }
                        try{
                            val strStudent = Gson().toJson(cli)
                            // When makePacket returns null, or an exception is thrown, control
                            // reaches the REQ_FAIL_WRONG_INPUT failure below. The return after
                            // execute skips that failure once the save has started.
                            ApiData.makePacket(Student::class.java.simpleName, PostAction.Save, strStudent, null, null)?.run {

                                ApiUtz.Companion.RemoteTasker(object: ResAsyncCallback<String>{
                                    override fun OK(result: String) {
                                        // A save response that Gson cannot parse is reported as
                                        // REQ_FAIL_ERR_STR rather than as a success.
                                        val parsed: Student? = try {
                                            Gson().fromJson<Student>(result, Student::class.java)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            null
                                        }
                                        if(parsed == null){
                                            onSaved.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                                        }else{
                                            onSaved.OK(parsed)
                                        }
                                    }

                                    override fun Fail(errStr: String) {
                                        onSaved.Fail(errStr)
                                    }

                                }).execute(this)

                                return
                            }
                        }catch (ignore: Exception){}
                        onSaved.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)


                    }

                }

                override fun Fail(errStr: String) {
                    callBack(errStr)
                }

            }


            // hands the first found student (if any) to the callback
            val onFound = object: ResAsyncCallback<List<Student>>{
                override fun OK(result: List<Student>) {
                    callback.OK(result.firstOrNull())
                }

                override fun Fail(errStr: String) {
                    callback.Fail(errStr)
                }
            }
            ApiData.makePacket(Student::class.java.simpleName, PostAction.Find, null, arg, null)?.run {

                ApiUtz.Companion.RemoteTasker(object:ResAsyncCallback<String>{
                    override fun OK(result: String) {
                        // The Find response must be a JSON array. Elements that fail to parse are
                        // skipped, and a response that is not an array gives an empty list. That
                        // counts as not found, so a new student gets saved.
                        val list = arrayListOf<Student?>()
                        try{
                            val parsedArr = JSONArray(result)
                            for(i in 0 until parsedArr.length()){
                                val cur = parsedArr.getJSONObject(i)
                                try {
                                    list.add(Gson().fromJson<Student>(cur.toString(), Student::class.java))

                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                            }

                        }catch (ignore: Exception){
                        }
                        // For example, a response of one valid object and one malformed object
                        // yields one student, and the valid one is used.
                        onFound.OK(list.filterNotNull())
                    }

                    override fun Fail(errStr: String) {
                        onFound.Fail(errStr)
                    }

                }).execute(this)
            }?:onFound.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
        }else{
            // Users for whom isIn() is false never reach the database.
            callBack("No user..")
        }
    }

    fun enter(code: String){
        Print.w(TAG, "cli enter(connect) called!")
        // Only the connection is started here. When the device is offline or the student is not
        // prepared, nothing happens and no callback is made.
        if(ApiUtz.isOnline(context)){
            if(client.value!!.isPrepared()){
                socketCallback.processing(true)
                skHandler?.connect()
            }
        }
    }

    fun closeSocket(){
        // The check is made before the socket is disconnected, while it still reports connected.
        val entered = ApiUtz.isOnline(context) && isPrepared() && isEntered.value == true
        skHandler?.disconnect()
        // Only a session that was really entered is cleaned up. The local student loses its
        // sessionId and uploaded reports, and the whole student is saved again on a background
        // thread. The master is reset even when the student has no objectId.
        if(entered){
            socketCallback.processing(true)
            if(client.value?.objectId != null){
                client.value!!.apply {
                    sessionId = null
                    uploaded.clear()
                }
                Thread({
                    val cli = client.value!!
                    val out = ReqOut<Boolean>(false)
                    try {
                        val cliJson = Gson().toJson(cli)
                        val uploadedResult = ApiData.sendPacket(Student::class.java.simpleName, PostAction.Save, cliJson, null, null)
                        if(uploadedResult.isFail){
                            out.errStr = uploadedResult.errStr
                        }else{
                            out.data = true
                        }
                    }catch (ignore: Exception){
                    }
                }, "closeClient").start()
            }
            master.onNext(Channel())
        }
    }

    fun upload(type: UploadType, value: Any?){
        // Four gates must all pass: the device is online, the socket is connected with a prepared
        // student, the session is entered, and the master has a sessionId.
        if(ApiUtz.isOnline(context) && isPrepared() && isEntered.value == true){
            master.value?.run {
                sessionId?.let{
                    // For example, upload(UploadType.bpm, 110.0) sends {"type": bpm.v, "dat":
                    // 110.0, "id": uid} to the master's session on the student's channel.
                    val sendBit = JSONObject().apply {
                        put("type", type.v)
                        put("dat", value)
                        put("id", client.value!!.uid!!)
                    }
                    skHandler?.upload(sendBit, client.value!!.channelCode!!, it)
                }
            }
        }
    }

    override fun processing(start: Boolean) {
        super.processing(start)
        socketCallback.processing(start)
    }

    override fun error(req: SocketAction) {
        super.error(req)
        socketCallback.error(req)
    }

    /**
     * Once the socket connects, the student asks to join its channelCode. Without a channelCode no
     * request is made, and processing is not started.
     */
    override fun connected() {
        Print.e(TAG, "cli connect first callback: ${client.value?.channelCode}")
        super.connected()
        client.value?.channelCode?.let{
            socketCallback.processing(true)
            skHandler?.clientEnter(client.value!!, it, null)
        }
    }

    override fun disconnected() {
        Print.e(TAG, "socket disconnected...")
        super.disconnected()
        isEntered.onNext(false)
        unbind()
        socketCallback.disconnected()
    }

    /**
     * Records the master's session as the upload target and applies the channel settings through
     * syncSettingValue.
     */
    override fun master(sessionId: String, prevCmd: CMD?) {
        super.master(sessionId, prevCmd)
        master.value!!.sessionId = sessionId
        socketCallback.master(sessionId, prevCmd)

        master.value?.run {
            syncSettingValue(context)
        }
    }


    override fun client(student: Student, masterSessionId: String?) {
        Print.e(TAG, "cli ininini")
        super.client(student, masterSessionId)
        // isEntered is set before bind runs, so uploads triggered by the new subscriptions already
        // pass the entered gate.
        isEntered.onNext(true)
        master.value!!.sessionId = masterSessionId
        client.value!!.sessionId = student.sessionId

        master.value?.run {
            syncSettingValue(context)
        }

        socketCallback.client(student, masterSessionId)
        bind()
    }

    /**
     * The integer "type" selects a SocketDataType. A missing or unknown type is dropped, and a
     * "dat" that fails to parse is mostly swallowed without a callback.
     */
    override fun distribute(dat: JSONObject) {
        super.distribute(dat)
        var type: SocketDataType? = null

        try {
            type = SocketDataType.build(dat.getInt("type"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if(type != null){
            when(type){
                SocketDataType.mode->{
                    try{
                        // Only when the mode maps to a status is the master's current field
                        // updated. The callback still receives every valid mode.
                        val validMode = CMD.build(dat.getInt("dat"))
                        validMode?.let{ actualMode->
                            actualMode.toStatus()?.let{
                                master.value!!.current = it.v
                            }
                            dataCallback.changeMode(actualMode.v)
                        }
                    }catch (ignore: Exception){}
                }

                SocketDataType.bpm->{
                    Print.e(TAG, "beforeParse bpm : $dat")
                    try{
                        val validData = dat.getDouble("dat")
                        Print.e(TAG, "new bpm received: $validData")
                        dataCallback.changeBpm(validData)
                    }catch (ignore: Exception){}
                }

                SocketDataType.range->{
                    val validArr = dat.getJSONArray("dat")
                    if(validArr != null){
                        try{
                            val lower = validArr.getDouble(0).toFloat()
                            val upper = validArr.getDouble(1).toFloat()
                            Print.e(TAG, "new range received: $lower and $upper")
                            // Both bounds must lie within 3.5 to 7.0. For example, [5.0, 6.0] is
                            // passed on, while [3.0, 6.0] is dropped.
                            if(lower < 3.5 || lower > 7.0 || upper < 3.5 || upper > 7.0){
                                return
                            }else{
                                dataCallback.changeRange(lower, upper)
                            }
                        }catch (ignore: Exception){}
                    }

                }
                SocketDataType.duration->{
                    try{
                        val duration = dat.getDouble("dat")
                        Print.v(TAG, "let's change duration..: $duration")
                        dataCallback.changeDuration(duration)
                    }catch (ignore: Exception){}
                }
                SocketDataType.indicating->{
                    try{
                        // The value must be a JSON integer; any other type lands in the catch and
                        // is ignored.
                        CMD.build(dat.get("dat") as Int)?.run{
                            dataCallback.send(this.v)
                        }
                    }catch (ignore: Exception){}
                }
              SocketDataType.askDetail->{
                  Print.d(TAG, "ask detail dat received from master: $dat")
                  (dat.get("dat") as? Boolean)?.run{
                      // The master turns detail upload on or off here; this flag gates the angle,
                      // depth and bpm streams set up in bind.
                      buff.isUpload.onNext(this)
                      dataCallback.askDeatil(this)
                  }
                }
                SocketDataType.mes->{
                    (dat.get("dat") as? String)?.run {
                        Print.e(TAG, "socket dat received: $this")
                        dataCallback.mesReceived(this)
                    }
                }
                else -> {}
            }
        }

    }

    override fun audio(dat: ByteArray) {
        super.audio(dat)
        // Raw audio bytes from the socket are played straight through audioHandler.
        audioHandler.playSound(bytes = dat)
    }


    override fun exit(sessionId: String) {
        Print.e(TAG, "some socket exist")
        super.exit(sessionId)
        // Other peers leaving are only logged. The exit is reported only when the session that
        // left is this student's master.
        master.value?.sessionId?.let{
            if(it == sessionId){
                Print.w(TAG, "myMaster out!!")
                socketCallback.exit(it)
            }
        }
    }

    override fun close() {
        Print.e(TAG, "socket closed...")
        super.close()
        skHandler?.disconnect()
        // Clears the remote uploaded list on a background thread; the local student is not changed
        // here.
        client.value?.objectId?.run{
           Thread({
               val arg = JSONObject().apply { put("objectId", this@run) }
               val dat = JSONObject().apply { put("uploaded", JSONArray()) }

               ApiData.update(Student::class.java.simpleName, arg, dat)
           }, "deltClient").start()
        }

        // The master Channel is kept, unlike in closeSocket, and only its isEnd flag is set to
        // false.
        master.value!!.isEnd = false
        socketCallback.close()
    }




}
