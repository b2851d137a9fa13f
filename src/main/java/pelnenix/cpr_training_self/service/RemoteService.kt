/*
 * Runs as an unbound Android service that turns start intents into Bluetooth band commands and
 * data jobs, and relays GattManager callbacks as app notifications through NotManager. onCreate
 * must run first: it fetches the shared Bus and Setting, builds the GattManager with this service
 * as its callback, and starts the worker thread. Band connection and mode changes add or remove
 * periodic jobs in a MergedScheduler, whose handler plays beeps, runs the rate check, and reads
 * battery and signal strength. Saving writes a training record on the worker thread and reports
 * back on the main thread. Uploading first looks up a matching History and sends and records the
 * PDF only when none exists.
 */
package pelnenix.cpr_training_self.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.google.gson.Gson
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ReqOut
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.ble.BT_Device
import pelnenix.cpr_training_self.ble.CMD
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.GattManager
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.CacheWorkThread
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.data.RemoteCPRMarker
import pelnenix.cpr_training_self.utils.MergedScheduler
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.credo_edu.cloud.RemoteData
import pelnenix.credo_edu.cloud.S3DataContentType
import pelnenix.credo_edu.cloud.S3Interface
import pelnenix.credo_edu.model.History
import java.io.File
import org.json.JSONObject

class RemoteService : Service(), GattCallback {
    companion object {
        private val TAG = "REMOTE_SERVICE"
    }

    /**
     * Created with no looper argument, so it is bound to the thread that builds the service,
     * normally the main thread. Worker-thread save results are posted back through it.
     */
    internal val mainHandler = Handler()

    /**
     * Shared state holder that is read by every action and callback. It is lateinit, so it is
     * usable only after onCreate.
     */
    private lateinit var bus: Bus

    private lateinit var stt: Setting
    private lateinit var gattManager: GattManager
    /**
     * Single dispatch point for all periodic jobs, keyed by request code. The band callbacks below
     * decide which keys are active at any moment.
     */
    private val mScheduler = MergedScheduler { requestCode ->
        when(requestCode) {
            MergedScheduler.KEY_BEEP -> playBeepSound()
            MergedScheduler.KEY_BPM -> {
                // When bpmAtTime reports true while the band is still in EVALUATING, the record's
                // end time is stamped and the band is sent READY.
                if(bus.raw_data?.bpmAtTime(this)==true) {
                    if(this.bus.band?.status==Status.EVALUATING) {
                        this.bus.raw_data?.endTime = Utz.truncateTime
                        this.bus.sendCMD(CMD.READY)
                    }
                }
            }
            // Battery is read only when the band holds a GATT connection; otherwise this tick does
            // nothing.
            MergedScheduler.KEY_BATT -> this.bus.band?.gatt?.let { gatt ->
                this.gattManager.readBatt(gatt, null, null)
            }
            MergedScheduler.KEY_RSSI -> this.gattManager.readRssi()
        }
    }

    private lateinit var workThread : CacheWorkThread

    /**
     * Returning null means clients cannot bind, so all work arrives through started intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        bus = Bus.getSharedBus(this)
        stt = Setting.getSharedSetting(this)
        gattManager = GattManager(this, this)

        // One worker thread runs the database inserts for saved sessions away from the main
        // thread, so the inserts run one after another.
        workThread = CacheWorkThread("datasavingQue")
        workThread.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.apply {
            parseAction(this)
        }
        // A null intent is ignored. With START_NOT_STICKY, the system does not recreate the
        // service after killing it until another intent arrives.
        return START_NOT_STICKY
    }

    private fun parseAction(intent: Intent) {
        // Intents with no action, or with an action RemoteAction does not know, are dropped
        // silently.
        val remoteAction = RemoteAction.from(intent.action ?: return) ?: return



        when (remoteAction) {
            RemoteAction.scanControl -> {
                // ext0 defaults to false, so an intent without that extra stops scanning.
                val start = intent.getBooleanExtra(Extra.ext0.str, false)
                Log.e(TAG, "scan cmd: $start")
                if (start)
                    this.gattManager.startScanDevice()
                else
                    this.gattManager.stopScanDevice()
            }
            RemoteAction.connectionControl -> {
                val connect = intent.getBooleanExtra(Extra.ext0.str, false)
                val mac = intent.getStringExtra(Extra.ext1.str)
                // Scanning stops before connecting. The MAC in ext1 must be present when
                // connecting, because it is dereferenced with !!.
                if (connect) {
                    this.gattManager.stopScanDevice()
                    this.gattManager.connect(mac!!)
                } else
                    this.gattManager.closeGatt()
            }
            RemoteAction.removeBand -> {
            }
            RemoteAction.sendNewNameStart,
            RemoteAction.sendNewRange,
            RemoteAction.sendCMD -> {
                // All three actions send one integer taken from ext0. Zero, which is also the
                // default when the extra is absent, means nothing is sent.
                val c = intent.getIntExtra(Extra.ext0.str, 0)
                if (c != 0)
                    this.gattManager.sendInt(c)
            }
            RemoteAction.saveData -> {
                Print.w(TAG, "asdsadasd: ${bus.saving_dataQue}")
                // Runs only when a record is queued and it has scores. The busy notification is
                // raised before the task is posted.
                bus.saving_dataQue?.takeIf { it.scores != null }?.also { data ->
                    NotManager.sendNotification(this, NotKey.isBusy, true)
                    // The inserts run on the worker thread with the record taken here; bus.band is
                    // read again there with !!, so it must still be set when the task runs.
                    workThread.postTask(Runnable {
                        val saved = InfoLoadHelper.insert(
                            this@RemoteService,
                            bus.user.name ?: "Unknown",
                            bus.band!!,
                            data
                        )
                        // The row insert runs only when the info insert reports success. The row
                        // insert's own result is not checked.
                        if (saved) DataRowHelper.insert(this, data)

                        // The start time is captured on the worker thread so the main-thread
                        // notification can carry it.
                        val st = data.startTime
                        mainHandler.post(object : Runnable {
                            override fun run() {
                                Print.w(TAG, "data saving end!!!")
                                // Once the slot is cleared, a later saveData finds nothing to save
                                // until a new record is queued.
                                bus.saving_dataQue = null
                                NotManager.sendNotification(this@RemoteService, NotKey.isBusy, false)
                                NotManager.sendNotification(
                                    this@RemoteService,
                                    NotKey.dataSaved,
                                    saved,
                                    st
                                )
                                // A marker is inserted only when the socket reports the user has
                                // entered and a master id is known. The record's start time is
                                // used as its key text.
                                if (bus.socket?.isEntered?.value == true)//online!!
                                    if (bus.socket?.master?.value?.masterId != null)
                                        RemoteCPRMarker.insert(
                                            this@RemoteService,
                                            data.startTime.toString(),
                                            bus.socket!!.master.value!!.masterId!!
                                        )
                            }
                        })//submit main thread!
                    })//for worker thread
                }
            }
            RemoteAction.updateData -> {
                Print.e(TAG, "upload dat called...")
                // The upload needs the client uid and name and a master id. If any of them is
                // missing, the action returns without a notification.
                bus.socket?.client?.value?.uid ?: return
                bus.socket?.client?.value?.unm ?: return
                bus.socket?.master?.value?.masterId ?: return
                // ext0 holds the session time in milliseconds. The default of -1 marks it as
                // absent and ends the action.
                val l = intent.getLongExtra(Extra.ext0.str, -1L)
                if (l == -1L) return
                val f = intent.getStringExtra(Extra.ext1.str) ?: return

                // The name is the time in seconds plus the client name. For example, l = 1500 with
                // name "ann" gives "1.5_ann", which becomes both the S3 key pdfs/1.5_ann.pdf and
                // the History fileName.
                val fn = "${l / 1000.0}_${bus.socket!!.client.value!!.unm!!}"
                val path = File(f)
                Print.e(TAG, "will load file: $path")
                //find pdf for exist
                val a = JSONObject()
                a.put("fileName", fn)
                a.put("whose", bus.socket!!.client.value!!.uid!!)
                a.put("trainer", bus.socket!!.master.value!!.masterId!!)

                // This Handler is created on the thread running onStartCommand, so results from
                // the createHis thread are posted back to that thread.
                val h = Handler()
                val callback = object : ResAsyncCallback<History?> {
                    // Without the lookup nothing is sent, and the app's busy state ends.
                    override fun Fail(errStr: String) {
                        NotManager.sendNotification(this@RemoteService, NotKey.isBusy, false)
                    }

                    override fun OK(result: History?) {
                        // A matching History means the report was already stored, so nothing is
                        // uploaded and only the busy state is ended.
                        if (result != null) {
                            Print.e(TAG, "time to upload new dat..")
                            NotManager.sendNotification(this@RemoteService, NotKey.isBusy, false)
                            return
                        }
                        // The PDF is uploaded to pdfs/<fn>.pdf. The busy state stays on until
                        // onError fires or the history save is reported.
                        RemoteData(this@RemoteService, object : S3Interface {
                            override fun onError(err: String) {
                                NotManager.sendNotification(this@RemoteService, NotKey.isBusy, false)
                            }

                            override fun onCompleted(file: File?) {
                                Print.e(TAG, "upload completed!")
                                // The History save is a blocking network call, so it runs on its
                                // own thread and posts the outcome to h.
                                Thread(object : Runnable {
                                    override fun run() {
                                        //save the history record of the uploaded pdf
                                        val his = History()
                                        // saved holds Unix time in seconds, with a fractional
                                        // part.
                                        his.saved = System.currentTimeMillis() / 1000.0
                                        his.whose = bus.socket!!.client.value!!.uid!!
                                        his.trainer = bus.socket!!.master.value!!.masterId!!
                                        his.fileName = fn
                                        // res starts with null data. An exception anywhere in the
                                        // block is swallowed, leaving res as it stood at that
                                        // point.
                                        val res: ReqOut<History?> = ReqOut(null)
                                        try {
                                            val jsonstr = Gson().toJson(his)
                                            val out = ApiData.sendPacket(
                                                History::class.java.simpleName,
                                                PostAction.Save,
                                                jsonstr,
                                                null,
                                                null
                                            )
                                            // On success, the returned JSON text is parsed back
                                            // into a History.
                                            if (out.isFail) //error...
                                                res.errStr = out.errStr
                                            else  //valid... we need to parse as object
                                                res.data = Gson().fromJson<History>(
                                                    out.data!!, History::class.java
                                                )
                                        } catch (e: Exception) {
                                        }
                                        h.post(object : Runnable {
                                            override fun run() {
                                                Print.e(
                                                    TAG,
                                                    "saving history res fail?: " + res.isFail
                                                )
                                                // remoteCprSaved carries the session time l and is
                                                // sent before the failure check, so it fires even
                                                // when the save failed.
                                                NotManager.sendNotification(
                                                    this@RemoteService,
                                                    NotKey.remoteCprSaved,
                                                    l
                                                )
                                                NotManager.sendNotification(
                                                    this@RemoteService, NotKey.isBusy, false
                                                )
                                                // The saved-reports list changes only after a
                                                // successful save.
                                                if (res.isFail) return
                                                //put the file name at the head of the saved reports
                                                try {
                                                    // An already listed name is skipped to avoid
                                                    // duplicates, and any exception is swallowed.
                                                    if (bus.socket?.getBuff()?.saveReports?.value?.contains(
                                                            fn
                                                        ) == true
                                                    ) return
                                                    val list =
                                                        bus.socket!!.getBuff().saveReports.value!!
                                                    // The name goes to index 0, so the newest report
                                                    // comes first, and the list is emitted again with
                                                    // onNext for subscribers.
                                                    list.add(0, fn)
                                                    bus.socket?.getBuff()?.saveReports?.onNext(list)
                                                } catch (e1: Exception) {
                                                }
                                            }
                                        })
                                    }
                                }, "createHis").start()
                            }

                            override fun onProgress(progress: Float) {
                                Print.e(TAG, "onProgressing changed to: $progress")
                            }

                            override fun onStart() {}
                        }).upload(path, "pdfs/$fn.pdf", S3DataContentType.pdf)
                        Print.w(TAG, "upload dat called..")
                    }
                }
                // hands the first found history to the callback
                val c = object : ResAsyncCallback<List<History>> {
                    // Only the first match matters. An empty result becomes null, which starts the
                    // upload.
                    override fun OK(result: List<History>) {
                        callback.OK(result.firstOrNull())
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }
                val req = ApiData.makePacket(
                    History::class.java.simpleName,
                    PostAction.Find,
                    null,
                    a,
                    null
                )
                // When makePacket returns null, no request is made and the failure path ends the
                // busy state.
                if (req != null) ApiUtz.Companion.RemoteTasker(HistoryListCallback(c)).execute(req) else c.Fail("Invalid format of input parameters")
            }
        }


    }

    /**
     * Closes the band connection and cancels every scheduled job.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.gattManager.closeGatt()
        this.mScheduler.clear()
    }

    override fun GattCallback_UnavailToUse(re: String) {
        NotManager.sendNotification(this, NotKey.unvail, re)
    }

    override fun GattCallback_BluetoothPowerChanged(isOff: Boolean) {
        NotManager.sendNotification(this, NotKey.power, isOff)
    }

    override fun Gattcallback_Scanning(started: Boolean) {
        NotManager.sendNotification(this, NotKey.scanning, started)
    }

    override fun GattCallback_ScanDevice(found: BT_Device) {
        NotManager.sendNotification(this, NotKey.scanFound, found)
    }

    override fun GattCallback_BandConnectionChanged(to: Status) {
        // A connection starts periodic RSSI reads. Any other status clears every scheduled job,
        // including the beep and BPM jobs.
        if (to == Status.CONNECTED)
            this.mScheduler.append(MergedScheduler.KEY_RSSI, MergedScheduler.INT_RSSI)
        else
            this.mScheduler.clear()
    }

    override fun GattCallback_BandModeChanged(to: Status) {
        // In UNDER_READY, battery polling starts and the BPM check stops. The depth range is sent
        // unless the setting marks this MAC as affected, with depths scaled by 10, for example 5.0
        // and 6.0 become 50 and 60.
        if (to == Status.UNDER_READY) {
            mScheduler.append(MergedScheduler.KEY_BATT, MergedScheduler.INT_BATT)
            mScheduler.remove(MergedScheduler.KEY_BPM)
            bus.band?.mac?.apply {
                if (stt.isAffected(this))
                    return@apply
                bus.sendNewRange((stt.minDepth * 10).toInt(), (stt.maxDepth * 10).toInt())
            }
        } else if (to.v >= Status.PRACTICING.v) {
            this.mScheduler.remove(MergedScheduler.KEY_BATT)
            this.mScheduler.append(MergedScheduler.KEY_BPM, MergedScheduler.INT_BPM)
        }
        // Beeps run only in PRACTICING, repeating at the user's beepInterval. Every other mode
        // removes them.
        if(to==Status.PRACTICING)
            mScheduler.append(MergedScheduler.KEY_BEEP, stt.beepInterval)
        else
            mScheduler.remove(MergedScheduler.KEY_BEEP)

    }


    override fun GattCallback_BatteryUpdated(percent: Float) {
        // The percent is stored on the band before listeners are notified, so they read the new
        // value.
        bus.band?.battPercent = percent
        NotManager.sendNotification(this, NotKey.battChanged, percent)
    }

    //Local notification:
    override fun GattCallback_DistanceChanged(distance: Float) {
        NotManager.sendNotification(this, NotKey.distanceChanged, distance)
    }

    override fun GattCallback_PeakReceived(scale: Float) {
        NotManager.sendNotification(this, NotKey.peakReceived, scale)
    }

    override fun GattCallback_AngleReceived(rawValue: Int, angleSection: Int) {
        NotManager.sendNotification(
            this,
            NotKey.angleSectionChanged,
            rawValue,
            angleSection
        )
    }

    override fun GattCallback_CMDSent(cmd: CMD) {
        NotManager.sendNotification(this, NotKey.dataSent, cmd.v)
    }

    override fun GattCallback_NewNameSent(nnm: String) {
        NotManager.sendNotification(this, NotKey.bandNameChanged, nnm)
    }

    override fun GattCallback_DataSendFail(data: Any?) {
        // A null payload is dropped without a notification.
        data?.apply {
            NotManager.sendNotification(this@RemoteService, NotKey.sendingFail, this)
        }
    }

    private fun playBeepSound() {
        // Sound plays only while the setting reports the app is in the foreground. Each beep
        // creates a new player, which the completion listener releases when playback ends.
        if (this.stt.isForeground) {
            val mPlayer = MediaPlayer.create(this, R.raw.beep)
            mPlayer.run {
                start()
                setOnCompletionListener(BeepCompletionListener)
            }
        }
    }
}
