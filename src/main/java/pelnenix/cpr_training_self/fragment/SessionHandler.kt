/*
 * Links the CPR band's GATT events and a remote training session socket to a trainer overlay on
 * screen. Band callbacks push mode, bpm, score, depth, angle and compression counts into the
 * socket buffer's subjects. bind() subscribes the views to the socket's master and isEntered
 * subjects and to local subjects, and registers for band notifications; unbind() releases them.
 * bind() dereferences bus.socket with !!, so a socket must exist before it is called. The
 * session-event methods post onto mainHandler and change the overlay size, show toasts, update
 * settings and keep any open trainer banner in sync.
 */
package pelnenix.cpr_training_self.fragment

import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.cpiz.android.bubbleview.BubblePopupWindow
import com.cpiz.android.bubbleview.BubbleStyle
import com.github.ybq.android.spinkit.SpinKitView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.ble.CMD
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.data.UICallback
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.SingleScheduler
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.utils.setProfile
import pelnenix.cpr_training_self.utils.toCircle
import pelnenix.credo_edu.socket.SocketAction

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class SessionHandler(internal val activity: FragmentActivity, private val trainerViewBack: FrameLayout, private val trainerProfileImv: ImageView, private val spinner: SpinKitView, private val gradientBack: FrameLayout):GattCallback, UICallback {
    companion object {
        private const val TAG = "SESSION_HANDLER"
    }
    private var notManager: NotManager? = null
    internal var trainerBanner: TrainerBannerPopup? = null
    private var window: BubblePopupWindow? = null
    private val setting = Setting.getSharedSetting(activity)
    internal val bus = Bus.getSharedBus(activity)
    /**
     * Scale of gradientBack, and also the alpha of trainerViewBack while it is at most 1. It is
     * 0.5 before entering, 1 once entered or when the master enters, 0.8 after the master leaves,
     * and power + 1 while sound plays.
     */
    internal val viewSizeRate = BehaviorSubject.createDefault(0.5f)
    private val isProcessing = BehaviorSubject.createDefault(false)
    /**
     * bind() replaces this because a disposed CompositeDisposable disposes anything added to it
     * afterwards.
     */
    private var disposeBag = CompositeDisposable()
    init {
        trainerViewBack.toCircle()
    }

    override fun GattCallback_BandModeChanged(to: Status) {
        try {
            // Status.build converts the band status into the socket model's Status; a null result
            // throws at !! and is caught here.
            bus.socket?.getBuff()?.currentMode?.onNext(pelnenix.credo_edu.model.Status.build(to)!!)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    override fun GattCallback_BandConnectionChanged(to: Status) {
        bus.socket?.getBuff()?.currentMode?.onNext(pelnenix.credo_edu.model.Status.build(to)!!)
    }
    override fun GattCallback_BpmChanged(bpm: Float) {
        bus.socket?.getBuff()?.bpm?.onNext(bpm.toDouble())
    }
    override fun GattCallback_ScoreCreated(sc: Int) {
        bus.socket?.getBuff()?.score?.onNext(sc)
    }
    override fun onRemoteSessionTrainedDataSaved(st: Long) {

    }


    override fun GattCallback_PeakReceived(scale: Float) {
        bus.socket?.getBuff()?.depth?.onNext(scale)
        // After each peak, the proper and total counts are reported, falling back to 0 when
        // raw_data is null.
        bus.socket?.countChanged(bus.raw_data?.properCount ?: 0, bus.raw_data?.totalCount ?:0)
    }
    override fun GattCallback_AngleReceived(rawValue: Int, angleSection:Int) {
        bus.socket?.getBuff()?.angleSection?.onNext(angleSection)
    }


    /**
     * The click listener on trainerProfileImv is not removed here and stays active after
     * unbinding.
     */
    fun unbind() {
        notManager?.unregister()
        disposeBag.dispose()
    }

    fun bind() {
        // Dropping the old subscriptions first keeps repeated bind() calls from stacking duplicate
        // observers.
        disposeBag.dispose()
        disposeBag = CompositeDisposable()
        viewSizeRate.subscribe {
            gradientBack.scaleX = it
            gradientBack.scaleY = it
            // At 0.5 both the scale and the alpha are 0.5. At 1.3 the scale grows but the alpha
            // keeps its last value.
            if(it <= 1) trainerViewBack.alpha = it
        }.apply { disposeBag.add(this) }

        Print.e(TAG, "socket: ${bus.socket}")
        bus.socket!!.master.subscribe {
            Print.w(TAG, "master var changed: $it")
            // A master with a null objectId means there is no trainer, so the overlay is hidden.
            if (it.objectId == null) trainerViewBack.visibility = View.GONE
            else {
                viewSizeRate.onNext(1f)
                trainerViewBack.visibility = View.VISIBLE
                trainerProfileImv.setProfile(it.masterId!!, false, true)
            }
            trainerBanner?.setChannel(it)
        }.apply { disposeBag.add(this) }

        bus.socket!!.isEntered.subscribe {
            if (it) viewSizeRate.onNext(1f)
            else viewSizeRate.onNext(0.5f)
        }.apply { disposeBag.add(this) }

        isProcessing.subscribe {
            spinner.visibility = if (it) View.VISIBLE else View.GONE
        }.apply { disposeBag.add(this) }
        trainerProfileImv.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view:View){
                // With no current master there is nothing to show, so the tap is ignored.
                if (bus.socket?.master == null || bus.socket?.master?.value == null) return
                // The dismiss callback clears the reference, so later trainerBanner?. calls from
                // the posted methods do nothing.
                trainerBanner = TrainerBannerPopup(bus.socket?.master?.value){
                    Print.e("SessionHandler", "dismissed")
                    trainerBanner = null
                }
                trainerBanner!!.showNow(activity.supportFragmentManager, "openBannerTr")
                // The banner starts with the current entry state, which is false when isEntered is
                // missing.
                trainerBanner!!.connectionWithMaster(bus.socket?.isEntered?.value ?: false)
            }
        })
        // This object is passed as both the GATT and the UI callback, and only these six
        // notification keys are delivered to it.
        notManager = NotManager(activity, this, this).also {
            it.register(NotKey.bandConnection, NotKey.bandMode, NotKey.bpmChanged, NotKey.peakReceived, NotKey.angleSectionChanged, NotKey.scoreCreate)
        }
    }


    fun onError(code: SocketAction) {
        when (code) {
            SocketAction.enterCli -> {

            }
            else -> {

            }
        }
    }

    /**
     * Handler() attaches to the looper of the thread that constructs this object, and every posted
     * block below runs on that thread.
     */
    private val mainHandler = Handler()
    fun processing(on:Boolean){
        mainHandler.post {
            isProcessing.onNext(on)
        }
    }
    fun masterEnter() {
        mainHandler.post {
            Print.e(TAG, "master enter")
            viewSizeRate.onNext(1f)
            trainerBanner?.connectionWithMaster(true)
        }
    }
    fun clientEnter() {
        mainHandler.post {
            Print.e(TAG, "cli enter")
            Toast.makeText(activity, activity.getString(R.string.entered_train_session), Toast.LENGTH_LONG).show()
            trainerBanner?.connectionWithMaster(true)
        }
    }
    fun sessionDisconected() {
        mainHandler.post {
            Print.e(TAG, "session disconnected..")
            Toast.makeText(activity, activity.getString(R.string.connection_lost), Toast.LENGTH_LONG).show()
            trainerBanner?.connectionWithMaster(false)
        }
    }
    fun masterOut() {
        mainHandler.post {
            Print.e(TAG, "master out intently")
            viewSizeRate.onNext(0.8f)
            Toast.makeText(activity, activity.getString(R.string.tr_left), Toast.LENGTH_LONG).show()
            trainerBanner?.connectionWithMaster(false)
        }
    }
    fun sessionClosed() {
        mainHandler.post {
            trainerViewBack.visibility = View.GONE
            trainerBanner?.connectionWithMaster(false)
        }
    }
    fun changeMode(to: pelnenix.credo_edu.model.CMD) {
        mainHandler.post {
            // Only action modes are forwarded to the band, and a failed CMD.from lookup or send is
            // swallowed. The banner is still updated when toStatus() gives a value.
            if (to.isActionMode()) {
                try {
                    bus.sendCMD(CMD.from(to.v)!!)
                } catch (e: Exception) { }
            }
            to.toStatus()?.let {
                trainerBanner?.modeChanged(it)
            }
        }
    }
    fun changeBpm(to: Double) {
        mainHandler.post {
            setting.bpmRef = to.toFloat()
        }
    }
    fun changeRange(min: Float, max: Float) {
        mainHandler.post {
            // The setting also sends the range to the band, in tenths.
            setting.changeRange(min, max)
        }
    }
    fun changeDuration(to: Double) {
        mainHandler.post {
            // The session sends whole seconds, which are stored as milliseconds after truncation:
            // 120.7 becomes 120, then 120000.
            setting.ex_duration = to.toLong() * 1000
        }
    }
    fun playEnd() {
        mainHandler.post {
            // The reset to full size and the banner's audioEnd() go through SingleScheduler with
            // wait(100) rather than running at once.
            SingleScheduler {
                viewSizeRate.onNext(1f)
                trainerBanner?.audioEnd()
            }.wait(100)
        }
    }
    fun soudOutput(power:Float) {
        mainHandler.post {
            // A power of 0.3 scales the gradient to 1.3, and because that is above 1 the trainer
            // view's alpha is left alone.
            viewSizeRate.onNext(power + 1)
            trainerBanner?.audioInput(power)
        }
    }
    fun messageInput(mes: String) {
        // Any earlier bubble is dismissed so that only one message shows at a time. Unlike the
        // methods above, this one is not posted, so it must be called on the UI thread.
        window?.dismiss()
        window = Utz.showBubbleView(activity, mes)
        window?.showArrowTo(trainerProfileImv, BubbleStyle.ArrowDirection.Left)
    }


}
