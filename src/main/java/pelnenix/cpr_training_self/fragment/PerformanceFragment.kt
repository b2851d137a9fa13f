/*
 * Shows a live CPR training session from a band, with a timer, compression counts, a depth
 * indicator, an angle needle and arc, and a BPM bar. The fragment passes itself to NotManager as
 * the GattCallback, and its callbacks push values into BehaviorSubjects. The subscriptions set up
 * in onCreateView render those values into views. onCreate must run before onCreateView, because
 * it builds the child fragments, NotManager and the Bus and Setting references. onResume registers
 * the notification keys and replays the band name, mode and counts from Bus, and onPause
 * unregisters them. Control and settings buttons turn taps into commands sent through Bus.
 */
package pelnenix.cpr_training_self.fragment

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.github.anastr.speedviewlib.SpeedView
import com.github.ybq.android.spinkit.SpinKitView
import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent
import com.skyfishjy.library.RippleBackground

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.ScanActivity
import pelnenix.cpr_training_self.ble.CMD
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.view.DropView
import pelnenix.cpr_training_self.view.ItemSelectedCallback

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import me.grantland.widget.AutofitTextView

class PerformanceFragment : Fragment(), GattCallback {
    private lateinit var bus: Bus

    private lateinit var spinKit: SpinKitView

    private lateinit var depthBackground: ImageView
    private lateinit var depthMovingView: ImageView
    private lateinit var timePastLabel: TextView
    private lateinit var angleNeedleView: SpeedView
    private lateinit var angleDecoView: DecoView
    /**
     * Index returned by addSeries for the second arc; moveAngleView sends its colour events to
     * this series only.
     */
    private  var accentIndex = 0
    private lateinit var bpmSeekBar: SeekBar
    private lateinit var bandNmLabel: AutofitTextView
    private lateinit var currentModeLabel: TextView
    private lateinit var properCountLabel: TextView
    private lateinit var totalCountLabel: TextView
    private lateinit var controlBtnContainer: LinearLayout

    private lateinit var callBtn: ImageButton
    private lateinit var setBtn: ImageButton

    private lateinit var controlFrag: PerformControlFragment
    private lateinit var scoreFragment: ScoreFragment

    /**
     * Nullable because it is created in onCreateView; pageChanged called before the view exists
     * does nothing.
     */
    var sessionHandler: SessionHandler? = null

    /**
     * BehaviorSubjects keep the latest value, so click handlers and callbacks can read .value
     * synchronously, and each subscription receives the current value as soon as it subscribes.
     */
    private var bandName : BehaviorSubject<String> = BehaviorSubject.create()
    private var bandMode: BehaviorSubject<Status> = BehaviorSubject.create()

    /**
     * DEF_VALUE (-999) is a placeholder that the subscribers render as "--:--" or "--" instead of
     * a number.
     */
    private var timePast: BehaviorSubject<Long> = BehaviorSubject.createDefault(DEF_VALUE.toLong())
    private var totalCount: BehaviorSubject<Int> = BehaviorSubject.createDefault(DEF_VALUE)
    private var properCount: BehaviorSubject<Int> = BehaviorSubject.createDefault(DEF_VALUE)

    /**
     * Holds every subscription made in subscribe(); it is disposed only in onDestroy.
     */
    private val disposable by lazy {  CompositeDisposable() }

    private lateinit var notManager: NotManager
    private lateinit var setting: Setting

    private lateinit var rippleBack: RippleBackground

    override fun onResume() {
        super.onResume()
        notManager.register(
                NotKey.bandConnection, NotKey.bandMode, NotKey.dataSent,
                NotKey.bandNameChanged, NotKey.peakReceived, NotKey.angleSectionChanged,
                NotKey.bpmChanged, NotKey.sendingFail, NotKey.scoreCreate)
        // If Bus has no band or no raw data, the subjects keep whatever values they already hold.
        bus.band?.let {
            bandName.onNext(it.name)
            bandMode.onNext(it.status)
        }

        bus.raw_data?.let {
            totalCount.onNext(it.totalCount)
            properCount.onNext(it.properCount)
        }
    }

    override fun onPause() {
        // Unregisters before the superclass call, so no more callbacks arrive while the fragment
        // is paused.
        notManager.unregister()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bus = Bus.getSharedBus(activity!!)
        setting = Setting.getSharedSetting(activity!!)

        notManager = NotManager(activity!!, this)
        controlFrag = PerformControlFragment()
        scoreFragment = ScoreFragment()

        // Maps each floating-button type to an action; EndEv sends READY, the same command as
        // Ready. A null type and any other type do nothing.
        controlFrag.fabTapped = {
            Log.e(TAG, "clicked btn: $it")
            it?.let {
                when(it) {
                    FabBtnType.Scan -> ScanActivity.startScanningFromPerform(activity!!)
                    FabBtnType.Disconnect -> bus.disconnectBand()
                    FabBtnType.Connect -> bus.connectBand(null)
                    FabBtnType.Ready -> bus.sendCMD(CMD.READY)
                    FabBtnType.Practice -> bus.sendCMD(CMD.PRACTICE)
                    FabBtnType.StartEv -> bus.sendCMD(CMD.EVALUATION)
                    FabBtnType.EndEv -> bus.sendCMD(CMD.READY)

                    else -> {}
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_perform, container, false)
        val transaction = childFragmentManager.beginTransaction()
        // A view made again keeps the children that were added the first time.
        if (!controlFrag.isAdded) transaction.add(R.id.controlContainer, controlFrag, null).commit()
        // Uses its own transaction, because the first one may already have been committed; both
        // children go into the same container.
        if (!scoreFragment.isAdded) childFragmentManager.beginTransaction().add(R.id.controlContainer, scoreFragment, null).commit()

        rippleBack = view.findViewById(R.id.rippleView)

        bandNmLabel = view.findViewById(R.id.bandNameLabel)
        controlBtnContainer = view.findViewById(R.id.devControlBtnContainer)
        currentModeLabel = view.findViewById(R.id.mainStatusLabel)
        spinKit = view.findViewById(R.id.connectionStatusSpinner)
        timePastLabel = view.findViewById(R.id.timeLabel)
        properCountLabel = view.findViewById(R.id.properCount)
        totalCountLabel = view.findViewById(R.id.totalCount)
        depthBackground = view.findViewById(R.id.depth_back)
        depthMovingView = view.findViewById(R.id.depth_move)
        angleNeedleView = view.findViewById(R.id.spdView)
        angleDecoView = view.findViewById(R.id.decoview)
        bpmSeekBar = view.findViewById(R.id.bpmSeek)

        callBtn = view.findViewById(R.id.notIcon)
        setBtn = view.findViewById(R.id.setBtn)

        // varius view setttings
        val backgroundArcColor = Color.parseColor("#eeeeee")
        // Background track: its range is 0 to 100 and it is filled to 100, so the whole arc is
        // drawn in light grey.
        angleDecoView.addSeries(SeriesItem.Builder(backgroundArcColor)
                .setRange(0f, 100f, 100f)
                .setInitialVisibility(true)
                .setLineWidth(25f)
                .build()
        )

        val accentArcColor = Color.parseColor("#dedede")
        // Accent segment: it is filled to 10 of the 100 units, so it is a short piece of the arc
        // that moveAngleView recolours and rotates.
        accentIndex = angleDecoView.addSeries(SeriesItem.Builder(accentArcColor)
                .setRange(0f, 100f, 10f)
                .setInitialVisibility(true)
                .setLineWidth(25f)
                .build())
        // -108 matches the rotation moveAngleView uses for a negative angle section, so the arc
        // starts in its reset position.
        angleDecoView.setRotation(-108f)

        val imvBack = view.findViewById<FrameLayout>(R.id.profileImvBack)
        val trainerImv = view.findViewById<ImageView>(R.id.trainerProfleImv)

        val trainerSpin = view.findViewById<SpinKitView>(R.id.trainListLoadingSpin)
        val gradBack = view.findViewById<FrameLayout>(R.id.gradientBack)
        sessionHandler = SessionHandler(activity!!, imvBack, trainerImv, trainerSpin, gradBack)
        // Bound right away, on the assumption that the page is visible when its view is created;
        // pageChanged toggles the binding later.
        sessionHandler!!.bind()

        subscribe()
        return view
    }

    override fun onDestroy() {
        // Disposing here stops all subject subscriptions from touching views after the fragment is
        // destroyed.
        disposable.dispose()
        Print.i(TAG, "perform frag destroied")
        super.onDestroy()
    }

    fun pageChanged(inPerform: Boolean) {
        // Any exception from bind or unbind is caught and printed, so a page switch never crashes.
        try {
            if (inPerform) {
                sessionHandler?.bind()
            } else {
                sessionHandler?.unbind()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "PERFORM_FRAGEMTN"
        private const val DEF_VALUE = -999
    }

    private fun subscribe() {
        // Returning true consumes every touch, so the user cannot drag the bar; only bpmAnimating
        // moves it.
        bpmSeekBar.setOnTouchListener{ _, _ -> true }

        callBtn.setOnClickListener {
            bus.sendCMD(CMD.CALL)
        }

        setBtn.setOnClickListener {
            // only allowed while the band is under ready
            if(bandMode.value != Status.UNDER_READY) return@setOnClickListener
            // show drop view to get command
            val dv = DropView(activity!!, object : ItemSelectedCallback {
                override fun onTapped(index: Int, itemStr: String) {
                    // Indexes follow the order of the list passed to dv.show: 0 is rename, 1 is
                    // reset, 2 is power off.
                    when(index) {
                        0 -> {
                            // name set
                            val nameCB = object : ItemSelectedCallback {
                                override fun onTapped(index: Int, itemStr: String) {
                                    bus.sendNewName(itemStr)
                                }

                            }
                            val dv2 = DropView(activity!!, nameCB)
                            // The input window is prefilled with the current name. The label
                            // changes only when GattCallback_NewNameSent reports the name, not
                            // when it is typed.
                            dv2.showInputWindow(getString(R.string.enteraname), bandName.value)
                        }

                        1 -> {
                            // reset
                            bus.sendCMD(CMD.RESET)
                        }

                        2 -> {
                            // power off
                           bus.sendCMD(CMD.POWER_OFF)
                        }
                    }
                }

            })

            dv.show(setBtn, listOf(getString(R.string.rename_band_tlt), getString(R.string.reset_band_tlt), getString(R.string.turn_off_tlt)))
        }

        var disRe = bandName.subscribe {
            bandNmLabel.text = it
        }

        disposable.add(disRe)

        disRe = bandMode.subscribe {
            // Entering UNDER_READY sets the counts and time to 0, not to the placeholder, so the
            // labels show 0 and 00:00. timePast is set after bpmAnimating, which itself pushes the
            // CPR time from raw data, so the final value shown is always 00:00.
            if(it == Status.UNDER_READY) {
                // reset time and counts
                totalCount.onNext(0)
                properCount.onNext(0)
                controlBtnContainer.visibility = View.VISIBLE
                bpmAnimating(0f)
                moveAngleView(-108, -1)
                timePast.onNext(0)
            } else {
                //hide control cont
                controlBtnContainer.visibility = View.GONE
            }

            // set label text too
            currentModeLabel.text = it.toStringC(activity!!)
            // The spinner is visible only while a connection is pending or data is being sent; in
            // every other mode it is invisible.
            spinKit.visibility = if(it == Status.CONNECTION_PEDNDING || it == Status.SENDING) View.VISIBLE else View.INVISIBLE

        }

        disposable.add(disRe)

        disRe = timePast.subscribe {
            // dont show -999 - default time value
            if(it == DEF_VALUE.toLong()) {
                timePastLabel.text = "--:--"
                return@subscribe
            }

            // Worked example: 125000 ms gives sec = 125 % 60 = 5 and min = 2, shown as "02:05".
            // Minutes do not wrap, so 3600000 ms shows "60:00".
            val sec = (it / 1000) % 60
            val min = (it / 60000)
            val minStr = String.format("%02d", min)
            val secStr = String.format("%02d", sec)

            timePastLabel.text =  minStr + ":" + secStr

            // While evaluating, the mode label is rewritten on each time tick with the remaining
            // time that raw data computes from the elapsed time. This replaces the plain label set
            // by the bandMode subscriber.
            if(bandMode.value == Status.EVALUATING) {
                bus.raw_data?.let { data ->
                    val evT = data.getRemainExTime(it)
                    val evSec = (evT / 1000) % 60
                    val evMin = (evT / 60000)
                    val evMinStr = String.format("%02d", evMin)
                    val evSecStr = String.format("%02d", evSec)
                    currentModeLabel.text = "${Status.EVALUATING.toStringC(activity!!)} - $evMinStr:$evSecStr"
                }
            }
        }

        disposable.add(disRe)

        disRe = totalCount.subscribe {
            // The placeholder shows as "--"; any other value, including 0, is shown as a number.
            totalCountLabel.text = if(it == DEF_VALUE) "--" else it.toString()
        }

        disposable.add(disRe)

        disRe = properCount.subscribe {
            properCountLabel.text = if(it == DEF_VALUE) "--" else it.toString()
        }

        disposable.add(disRe)
    }

    override fun GattCallback_CMDSent(cmd: CMD) {
    }

    /**
     * Connection changes and mode changes feed the same subject, so the mode label also shows
     * connection states.
     */
    override fun GattCallback_BandConnectionChanged(to: Status) {
        Print.i(TAG, "band mode changed to: $to")
        bandMode.onNext(to)
    }

    override fun GattCallback_BandModeChanged(to: Status) {
        Print.i(TAG, "band mode changed to: $to")

        // The subject emits first, so any zeroing by the UNDER_READY subscriber runs before the
        // placeholder reset below.
        bandMode.onNext(to)
        // below practicing mode the time and counts are reset
        if(to.v < Status.PRACTICING.v) {
            timePast.onNext(DEF_VALUE.toLong())
            totalCount.onNext(DEF_VALUE)
            properCount.onNext(DEF_VALUE)
        }
    }

    override fun GattCallback_BpmChanged(bpm: Float) {
        // if in under ready then return
        if(bandMode.value == Status.UNDER_READY) return
        bpmAnimating(bpm)
    }

    private fun bpmAnimating(bpm: Float) {
        // Each BPM update also refreshes the timer from the CPR time in raw data, or 0 if there is
        // none.
        val time = bus.raw_data?.getCPRTIme() ?: 0L
        timePast.onNext(time)

        // The BPM is truncated to an int before being used as progress, so 110.7 becomes 110; the
        // bar eases to it over 130 ms.
        val animator : ObjectAnimator = ObjectAnimator.ofInt(bpmSeekBar, "progress", bpm.toInt());
        animator.duration = 130

        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }

    override fun GattCallback_PeakReceived(scale: Float) {
        // if in under ready then return
        if(bandMode.value == Status.UNDER_READY) return
        // Counts are read from Bus, not from the callback, and fall back to 0 when there is no raw
        // data.
        totalCount.onNext(bus.raw_data?.totalCount ?: 0)
        properCount.onNext(bus.raw_data?.properCount ?: 0)

        depthMovingView.clearAnimation()
        // The indicator is moved back to the top before the new push animation starts, so quick
        // successive peaks each start from zero.
        depthMovingView.y = 0f

        // The alert image appears only when the peak exceeds the configured maximum depth; the end
        // action restores the normal image.
        depthBackground.setImageDrawable(resources.getDrawable(if(setting.maxDepth < scale) R.mipmap.dptalert else R.mipmap.dptnormal))

        // The travel distance scales linearly with depth: a peak equal to maxDepth moves 100 dp
        // (in pixels), and half of maxDepth moves 50 dp.
        val len = (Utz.dp2px(100) * (scale / setting.maxDepth)).toInt()

        depthMovingView.animate().translationY(len.toFloat())
                .withEndAction {
                    // Wrapped because the end action can run after the fragment is detached, when
                    // resources can no longer be read.
                    try {
                        depthMovingView.translationY = 0f
                        depthBackground.setImageDrawable(resources.getDrawable(R.mipmap.dptnormal))
                    } catch (ee: Exception) { ee.printStackTrace() }
                }
                .setDuration(200)
                .start()
    }

    override fun GattCallback_AngleReceived(rawValue: Int, angleSection: Int) {
        // if in under ready then return
        if(bandMode.value == Status.UNDER_READY) return
        moveAngleView(rawValue, angleSection)
    }

    private fun moveAngleView(rawValue: Int, angleSection: Int){
        // Needle angle by section: 0 gives 90, a negative section gives 0, and a positive one
        // gives 180.
        var angle = if(angleSection == 0) 90 else if(angleSection < 0) 0 else 180
        angleNeedleView.speedTo(angle.toFloat(), 50)

        // The arc rotation follows the needle: a negative section gives -108, section 0 gives
        // 90-108 = -18, and a positive section gives 180-108 = 72.
        angle = if(angleSection < 0 )  -108 else angle - 18 - 90

        // when angle is good make it blue otherwise gray
        val accentArcColor = Color.parseColor(if(angleSection == 0) "#ff00bcd6" else "#dedede")
        // The colour change goes only to the accent series: blue when the angle section is 0, grey
        // otherwise, over 200 ms.
        angleDecoView.addEvent(DecoEvent.Builder(DecoEvent.EventType.EVENT_COLOR_CHANGE, accentArcColor)
                .setIndex(accentIndex)
                .setDuration(200)
                .build())


        // rotate the arc to follow the needle
        angleDecoView.animate()
                .rotation(angle.toFloat())
                .setDuration(200)
                .start()
    }

    override fun GattCallback_NewNameSent(nnm: String) {
        bandName.onNext(nnm)
    }

    override fun GattCallback_DataSendFail(data: Any?) {
        // show SimpleAlert
        Utz.showSimpleAlert(activity!!, getString(R.string.Error_occ), getString(R.string.error_occ_mes))
    }

    override fun GattCallback_ScoreCreated(sc: Int) {
        Print.i(TAG, "score created!!!: $sc")
        // The score fragment is shown on each score notification; the score value itself is only
        // logged.
        scoreFragment.show()
    }
}
