/*
 * Holds the label of the empty-state row, whose text the adapter sets.
 */
package pelnenix.cpr_training_self.fragment

import android.view.View
import android.widget.TextView
import pelnenix.cpr_training_self.R

class TRNullCell(view: View) {
    val explainLabel = view.findViewById(R.id.trNullLabel) as TextView
}
