/*
 * A bottom sheet that shows a channel master's profile picture, name and current mode, plus an
 * audio level bar and one action button. The host creates it with a channel and a close callback,
 * then pushes updates through setChannel, connectionWithMaster, modeChanged, audioInput and
 * audioEnd. Those update methods write to views that onCreateView assigns, so they are meant to
 * run after the view exists. The button either joins the channel by its invite code or, once
 * connected, asks for confirmation and closes the shared socket; both paths dismiss the sheet. The
 * close callback fires from onDestroy.
 */
package pelnenix.cpr_training_self.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import co.revely.gradient.RevelyGradient

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.setProfile
import pelnenix.cpr_training_self.utils.toCircle
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Status

@SuppressLint("ValidFragment")
class TrainerBannerPopup @SuppressLint("ValidFragment") constructor(private var channel: Channel? = null, private val isClosed: () -> Unit) : BottomSheetDialogFragment() {
    private var backView: LinearLayout? = null
    private var profileImv: ImageView? = null
    private var nameLabel: TextView? = null
    private var modeLabel: TextView? = null
    private var button: Button? = null
    private var progressRef: ImageView? = null
    /**
     * Picks the button's action on click; only connectionWithMaster changes it.
     */
    private var isConnected = false
    /**
     * Widest the level bar may grow, in pixels; it stays 0 until the first layout pass, so earlier
     * audioInput calls give a zero-width bar.
     */
    private var width = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Tells the host the sheet is going away before the fragment is torn down.
        isClosed()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val ref = inflater.inflate(R.layout.fragment_tr_banner, container, false)
        this.backView = ref.findViewById(R.id.gradientRefBack)
        this.profileImv = ref.findViewById(R.id.bannerProfileImv)
        this.nameLabel = ref.findViewById(R.id.bannerUserName)
        this.modeLabel = ref.findViewById(R.id.bannerModeLabel)
        this.progressRef = ref.findViewById(R.id.progressRefView)
        profileImv?.toCircle(Color.parseColor("#00000000"))
        val gradient = RevelyGradient.linear()
                .colors(intArrayOf(Color.parseColor("#65799b"), Color.parseColor("#5e2563")))
        gradient.onBackgroundOf(backView!!)
        val lv = ref.findViewById<LinearLayout>(R.id.ref)
        // The container's width is 0 until it is laid out, so it is read in a one-shot layout
        // listener that removes itself after the first pass. For example, a 350 px container gives
        // a 300 px bar limit.
        lv.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                lv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                width = lv.width.toFloat() - 50
            }

        })
        this.button = ref.findViewById(R.id.exitBtn)
        this.button?.setOnClickListener {
            // When connected, exiting needs confirmation and then closes the socket. Otherwise the
            // tap enters the channel by its invite code at once.
            if (this.isConnected) {
                val builder = AlertDialog.Builder(activity!!)
                builder.setTitle(getString(R.string.exit_session))
                builder.setMessage(getString(R.string.exit_session_mes))
                builder.setPositiveButton(getString(R.string.exit)) { dialog, which ->
                    Bus.getSharedBus(activity!!).socket?.closeSocket()
                    dismiss()
                }
                builder.setNegativeButton(getString(R.string.cacel), null)
                builder.show()
            } else {
                // With no channel or no invite code, the tap does nothing and the sheet stays
                // open.
                val code = channel?.inviteCode ?: return@setOnClickListener
                Bus.getSharedBus(activity!!).socket?.enter(code)
                dismiss()
            }
        }
        // Fills the views from the channel passed to the constructor.
        setChannel(channel)
        return ref
    }

    fun setChannel(channel: Channel?) {
        this.channel = channel
        profileImv?.setProfile(channel?.masterId, false, false)
        // A channel without objectId is treated as no channel, so both labels fall back to the
        // unknown or disconnected text. Status.build may return null, which also shows the unknown
        // text.
        if (channel?.objectId != null) {
            this.nameLabel?.text = channel.masterName ?: getString(R.string.unknow)
            this.modeLabel?.text = getString(R.string.c_mode) + " " + (Status.build(channel.current)?.toString(activity!!) ?: getString(R.string.unknow))
        } else {
            this.nameLabel?.text = getString(R.string.unknow)
            this.modeLabel?.text = getString(R.string.c_mode_disconnt)
        }
    }

    fun connectionWithMaster(connected: Boolean) {
        Print.e(TAG, "Connection changed: $connected and channel: $channel")
        this.isConnected = connected
        // Only this method changes the button text. The connected branch assumes a channel has
        // been set.
        if (this.isConnected) {
            this.button?.text = getString(R.string.exit_this_session)
            this.modeLabel?.text = getString(R.string.c_mode) + " " + (Status.build(channel!!.current)?.toString(activity!!) ?: getString(R.string.unknow))
        } else {
            this.modeLabel?.text = getString(R.string.c_mode_disconnt)
            // If no channel is known, the name is reset and the button text is left as it was.
            // Otherwise the button offers to reconnect.
            if (channel?.objectId == null) {
                this.nameLabel?.text = getString(R.string.unknow)
            } else {
                this.button?.text = getString(R.string.reconnect)
            }
        }
    }

    fun modeChanged(to: Status) {
        // Shows only the status text, without the mode prefix that the other label updates add.
        modeLabel?.text = to.toString(activity!!)
    }

    fun audioInput(scale: Float) {
        val params = progressRef!!.layoutParams
        // Scales the bar to a fraction of the measured width and caps it there. With width 300,
        // scale 0.5 gives 150 and scale 1.4 gives 420, which is capped to 300.
        params.width = Math.min((scale * width).toInt(), width.toInt())
        progressRef!!.layoutParams = params
    }

    fun audioEnd() {
        val params = progressRef!!.layoutParams
        // Collapses the level bar once audio input stops.
        params.width = 0
        progressRef!!.layoutParams = params
    }

    companion object {
        private const val TAG = "TRAINER_BNNER_POPUP"
    }
}
