/*
 * Binds one session board cell, where an ongoing channel takes precedence and otherwise an
 * upcoming trainer reservation is shown with a countdown. The constructor looks up the labels,
 * paints a two-color linear gradient behind the tappable area and builds a SingleScheduler. Each
 * tick of that scheduler calls updateCell again with the channel, trainer and callback last stored
 * in fields. Taps are forwarded to TRCellInterface.activeItemTapped.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import co.revely.gradient.RevelyGradient
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.utils.SingleScheduler
import pelnenix.cpr_training_self.utils.rtcRemains
import pelnenix.cpr_training_self.utils.toHMAEMDY
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Trainer
import java.util.Calendar

/**
 * Cell showing an ongoing or upcoming session
 */
internal class BoardCell(private val context: Context, view: View){
    private val titleLabel       : TextView
    private val timeLabel        : TextView
    private val gradientRefBack  : View
    private val sessionNameLabel : TextView
    private val timeRemainLabel  : TextView

    private var channel: Channel?    = null
    private var trainer: Trainer?    = null

    private var tmpInterface: TRCellInterface? = null

    private var timer: SingleScheduler

    init {
        titleLabel         = view.findViewById(R.id.mainLabel)
        timeLabel          = view.findViewById(R.id.timeLabel)
        gradientRefBack    = view.findViewById(R.id.gradientRefBack)
        sessionNameLabel   = view.findViewById(R.id.sessionNameLabel)
        timeRemainLabel    = view.findViewById(R.id.timeRemainLabel)

        RevelyGradient
                .linear()
                .colors(intArrayOf(Color.parseColor("#5b247a"), Color.parseColor("#1bcedf")))
                .onBackgroundOf(gradientRefBack)

        // Reads the fields rather than captured arguments, so each tick redraws with whatever
        // updateCell stored most recently.
        timer = SingleScheduler{
            updateCell(context, channel, trainer, tmpInterface)
        }
    }

    fun updateCell(context: Context, ch: Channel?, tr: Trainer?, trInterface: TRCellInterface?){
        // Stored before drawing so the timer callback can repeat this call with the same inputs.
        channel = ch
        trainer = tr
        tmpInterface = trInterface

        if (ch != null) {
            titleLabel.text = context.getString(R.string.ongoing)
            timeLabel.text  = "${ch.masterName ?: context.getString(R.string.unknow)}${context.getString(R.string.s_session_started)}"
            sessionNameLabel.text = context.getString(R.string.clk_for_en_session)
            timeRemainLabel.text  = context.getString(R.string.enter_cap)
        }
        else if (tr != null) {
            titleLabel.text = context.getString(R.string.upcomming_session)

            // tr.scheduled is in epoch seconds, so multiplying by 1000 gives the milliseconds
            // Calendar expects.
            val calReserved = Calendar.getInstance().apply { timeInMillis = (tr.scheduled * 1000).toLong() }
            timeLabel.text  = calReserved.time.toHMAEMDY()

            sessionNameLabel.text = "${tr.tnm ?: context.getString(R.string.unknow)} ${context.getString(R.string.s_session)}"

            // Seconds until the start. For example, scheduled 1000 with now at 995.5 s gives 4.5,
            // which keeps the countdown branch.
            val timeLeft = tr.scheduled - System.currentTimeMillis()/1000.0
            if (timeLeft > 0) {
                // Asks the scheduler for another refresh, and its callback re-enters updateCell.
                // This keeps repeating only while timeLeft stays positive.
                timer.wait(1000)
                // rtcRemains takes the start time itself, in epoch seconds
                timeRemainLabel.text  = tr.scheduled.rtcRemains(context)
            }
            else{
                // Once the start time has passed, the countdown stops and the cell shows a waiting
                // text instead.
                timer.stopTimer()
                timeRemainLabel.text  = context.getText(R.string.wait)
            }
        }

        // The listener is replaced on each call with this call's channel and trainer. Both are
        // null when neither branch matched.
        gradientRefBack.setOnClickListener {
            trInterface?.activeItemTapped(ch, tr)
        }
    }

}
