/*
 * Binds a sub-header row by setting its title text and making its refresh button call
 * refreshTrainer on the given TRCellInterface.
 */
package pelnenix.cpr_training_self.fragment

import android.view.View
import android.widget.TextView

import pelnenix.cpr_training_self.R

class SubHeaderCell(view: View) {
    private val titleLabel: TextView = view.findViewById(R.id.subHeaderTitle)
    private val refreshBtn: TextView = view.findViewById(R.id.refreshBtn)

    fun set(tlt: String, trInterface: TRCellInterface) {
        titleLabel.text = tlt
        // Each call to set replaces the previous click listener.
        refreshBtn.setOnClickListener {
            trInterface.refreshTrainer()
        }
    }
}
