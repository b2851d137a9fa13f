/*
 * Holds a trainer's serializable channel state and training targets, and finds or creates that
 * channel on the server. openChannel first queries by the trainer's masterId and hands any channel
 * found straight to the caller. If none is found, it builds a Channel from the trainer and
 * settings, saves it, and returns the saved copy. syncSettingValue copies the channel's targets
 * back into the shared settings, the reverse of the secondary constructor.
 */
package pelnenix.credo_edu.model

import android.content.Context
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.api.findOne1
import pelnenix.cpr_training_self.utils.Setting
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
class Channel {
  // app unique number
  var objectId : String? = null

  // unique number included students when qrcode is generated
  var inviteCode : String? = null

  // unique number for masters(trainers)
  var masterId : String? = null

  // name of  trainer
  var masterName: String? = null

  // unique number of trainer session
  var sessionId: String? = null

  var current: Int = 0
  var bpm: Double = 100.0
  var minDepth : Float = 4.5f
  var maxDepth: Float = 6.0f
  /**
   * Exercise length in seconds, while the settings keep it in milliseconds.
   */
  var ev_duration : Double = 120.0

  var isEnd : Boolean = false
  var students : MutableList<String> = arrayListOf()

  constructor()

  // new channel owned by the trainer, taking its values from the app settings
  constructor(trainer: Trainer, appStt: Setting) {
    masterId = trainer.tid
    masterName = trainer.tnm
    inviteCode = trainer.code
    bpm = appStt.bpmRef.toDouble()
    minDepth = appStt.minDepth
    maxDepth = appStt.maxDepth
    // Converts milliseconds to seconds, so 120000 becomes 120.0.
    ev_duration = appStt.ex_duration.toDouble()/1000
  }

  fun isActive() : Boolean{
    // Both objectId and inviteCode must be set; either one null gives false.
    return (objectId != null && inviteCode != null)

  }
  fun syncSettingValue(context : Context){
    val setting = Setting.getSharedSetting(context)
    // toLong drops fractional seconds before scaling, so 120.5 seconds is stored as 120000 ms.
    setting.ex_duration = ev_duration.toLong()*1000
    setting.bpmRef = bpm.toFloat()
    setting.changeRange(minDepth, maxDepth)

  }

  companion object {
    private const val TAG = "CHANNEL"

    /**
     * tr: Trainer
     * stt : Setting
     */
    fun openChannel(tr: Trainer, stt: Setting, callBack: ResAsyncCallback<Channel>){
      val obj = JSONObject()
      // The query holds only masterId, so the lookup matches on the trainer alone.
      obj.put("masterId", tr.tid)
      ApiData.find<Channel>(obj, null, callback = object : ResAsyncCallback<Channel?>{
        override fun OK(result: Channel?) {
          if(result!=null){
            callBack.OK(result)
          }  else {
            val newChannel = Channel(tr, stt)

            ApiData.save(newChannel, object : ResAsyncCallback<Channel>{
              override fun OK(re: Channel) {
                callBack.OK(re)
              }
              override fun Fail(errStr: String) {
                callBack.Fail(errStr)
              }
            })

          }
        }

        // A lookup error reaches the caller the same way as a save error, and no channel is
        // created.
        override fun Fail(errStr: String) {
          callBack.Fail(errStr)
        }
      }.findOne1())
    }
  }
}
