/*
 * Binds the header row: a round badge showing the user's initial, which reports taps to the host.
 */
package pelnenix.cpr_training_self.fragment

import android.graphics.Color
import android.view.View
import android.widget.TextView
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.toCircle
import pelnenix.credo_edu.Utils.ColorHelper

class TRHeaderCell(view: View) {
    private val profileLabel: TextView = view.findViewById(R.id.profileChar)
    private var trInterface: TRCellInterface? = null

    fun updateCell(
            user: ETUser?,
            cm: ColorHelper,
            trInterface: TRCellInterface) {
        this.trInterface = trInterface

        // First letter of the user's name, "U" when there is none
        val s = user?.name?.firstOrNull()?.toString() ?: "U"
        profileLabel.text = s

        // ColorHelper picks a color keyed by the user's name; when it returns null, a fixed color
        // is used instead.
        this.profileLabel.toCircle(cm.load(user?.name) ?: Color.parseColor("#607d8b"))
        // The listener reads the field rather than the parameter, so it calls the interface from
        // the latest bind.
        this.profileLabel.setOnClickListener {
            this@TRHeaderCell.trInterface?.profileTapped()
        }
    }
}
