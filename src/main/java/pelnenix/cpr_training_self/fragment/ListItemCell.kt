/*
 * Binds one trainer row: the profile image, the name, the scheduled time in a color that shows
 * whether it has passed, a check mark, and a follow/unfollow button. updateCell stores the trainer
 * and the callback that onClick later passes to listItemTapped, and it rewires the follow button
 * on every call. The follow button asks the student to subscribe or unsubscribe and disables
 * itself while the request is pending. On success it updates the trainer's local studentsIds list,
 * restyles itself and notifies the callback.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.setProfile
import pelnenix.cpr_training_self.utils.toCircle
import pelnenix.cpr_training_self.utils.toHMAEMDY
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.model.Trainer
import java.util.Calendar

class ListItemCell(private val view:View) : View.OnClickListener {
    private val profileImv:ImageView = view.findViewById(R.id.profileImg)
    private val nameLabel:TextView = view.findViewById(R.id.trNameLabel)
    private val explainLabel:TextView = view.findViewById(R.id.explainLabel)
    private val followBtn:Button = view.findViewById(R.id.followBtn)
    private val checkedImaegeView:ImageView = view.findViewById(R.id.checkImageView)

    init {
        profileImv.toCircle(Color.parseColor("#00000000"))
    }

    /**
     * Set by updateCell and read by onClick; while either is null, taps do nothing.
     */
    private var tmpTr:Trainer? = null
    private var tmpInterface:TRCellInterface? = null

    fun updateCell(context:Context, me:Student?, tr:Trainer, trInterface:TRCellInterface) {
        tmpTr = tr
        tmpInterface = trInterface

        profileImv.setProfile(tr.tid,false, toCircle = true)
        nameLabel.text = tr.tnm

        val c:Calendar = Calendar.getInstance()
        // scheduled holds seconds as a Double, so multiplying by 1000 gives milliseconds, for
        // example 1.5e9 becomes 1.5e12.
        c.timeInMillis = (tr.scheduled*1000).toLong()
        // A value of zero means nothing is scheduled, so the label is left blank.
        explainLabel.text = if (tr.scheduled == 0.0) "" else "${context.getString(R.string.scduled)} ${c.getTime().toHMAEMDY()}"

        explainLabel.setTextColor(
            if (tr.scheduled == 0.0) {
                Color.argb(0x5e,0x5e,0x5e,0x7a)
            } else {
                val cs = Calendar.getInstance()
                // A scheduled time already in the past gets the highlight color, and a future time
                // keeps the grey.
                if (cs.timeInMillis - tr.scheduled * 1000 > 0) {
                    Color.parseColor("#FF4081")
                } else {
                    Color.argb(0x5e,0x5e,0x5e,0x7a)
                }
            }
        )

        Print.e("TRADAPTOR", "ids: ${tr.studentsIds} and mid: ${me?.uid}")
        followBtn.apply {
            // With no student or no uid, "#" is searched for instead, so the button normally shows
            // follow.
            if (tr.studentsIds.contains(me?.uid ?: "#")) {
                Print.e("TRADAPTOR", "isContain: ${tr.studentsIds.contains(me!!.uid)}")
                text = context.getString(R.string.unfolw)
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#607d8b"))
            } else {
                text = context.getString(R.string.follow)
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF4081"))
            }
        }

        // The check mark shows only when a student is present, the student's channelCode equals
        // the trainer's code, and the trainer has a schedule.
        checkedImaegeView.visibility = if (me != null && me.channelCode == tr.code && tr.scheduled != 0.0) View.VISIBLE else View.GONE

        // All three views route to this cell's onClick, which reports the stored trainer.
        profileImv.setOnClickListener(this)
        explainLabel.setOnClickListener(this)
        nameLabel.setOnClickListener(this)

        // Each update sets a new listener that captures the current tr, me and context, so a
        // recycled cell acts on its latest trainer.
        followBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without a student and a uid the tap does nothing.
                me?.let { student ->
                    student.uid?.let { uid ->
                        followBtn.alpha = 0.6f
                        // Dimming and disabling blocks repeat taps until the completion callback
                        // re-enables the button.
                        followBtn.isEnabled = false

                        // The local list decides the direction and changes only after the request
                        // reports no error.
                        if (tr.studentsIds.contains(uid)) {
                            // try unsubscribe
                            Print.w("FOLLOW", "let's unfollow")
                            student.unsubcScribe(context, tr) {error ->
                                followBtn.alpha = 1f
                                followBtn.isEnabled = true
                                if (error != null) {
                                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                                } else {
                                    // Removing the uid keeps local membership in step, so the next
                                    // tap takes the follow branch.
                                    tr.studentsIds.remove(uid)
                                    followBtn.text = context.getString(R.string.follow)
                                    followBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF4081"))

                                    trInterface.unfollow(tr)
                                }
                            }
                        } else {
                            Print.w("FOLLOW", "let's follow")
                            student.subScribe(context, tr) {error ->
                                followBtn.alpha = 1f
                                followBtn.isEnabled = true
                                if (error != null) {
                                    Print.w("FOLLOW", "follow action error: ${error}")
                                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                                    // On error, follow receives the error value rather than the
                                    // trainer.
                                    trInterface.follow(error)
                                } else {
                                    // The check stops the uid from being added twice.
                                    if (!tr.studentsIds.contains(uid)) tr.studentsIds.add(uid)
                                    followBtn.text = context.getString(R.string.unfolw)
                                    followBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#607d8b"))
                                    trInterface.follow(tr)
                                }
                            }
                        }

                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // Both the trainer and the interface must have been set by updateCell, or the tap is
        // ignored.
        tmpTr?.let { tmpTr ->
            tmpInterface?.let { tmpInterface ->
                tmpInterface.listItemTapped(tmpTr)
            }

        }
    }

}
