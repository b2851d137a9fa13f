/*
 * Wraps one RecyclerView row and, when constructed, looks up only the child views its row type
 * needs, leaving the other fields null.
 */
package pelnenix.cpr_training_self.fragment

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.eftimoff.androipathview.PathView
import pelnenix.cpr_training_self.R

/**
 * view must be non-null, because the !! throws NullPointerException before any lookup runs.
 */
class ItemViewHolder(var type:ItemType?,view: View?) : RecyclerView.ViewHolder(view!!) {
    var subHeader:TextView? = null
    var leftKeyLabel:TextView? = null
    var leftValueLabel:TextView? = null
    var rightKeyLabel:TextView? = null
    var rightValueLabel:TextView? = null

    var lineCanvas: FrameLayout? = null
    var canvasBpm: PathView? = null
    var canvasDepths: PathView? = null

    init {
        // MainHeader and a null type both fall through to else and look up nothing.
        when (type) {
            ItemType.SubHeader -> {
                this.subHeader = itemView.findViewById<TextView>(R.id.subHeaderLabel)
            }
            ItemType.DoubleEntry -> {
                this.leftKeyLabel = itemView.findViewById<TextView>(R.id.leftKeyLabel)
                this.leftValueLabel = itemView.findViewById<TextView>(R.id.leftValueLabel)
                this.rightKeyLabel = itemView.findViewById<TextView>(R.id.rightKeyLabel)
                this.rightValueLabel = itemView.findViewById<TextView>(R.id.rightValueLabel)
            }
            ItemType.SingleEntry -> {
                // A single entry fills the same fields as a double entry's left side, but from the
                // keyLabel and valueLabel ids.
                this.leftKeyLabel = itemView.findViewById<TextView>(R.id.keyLabel)
                this.leftValueLabel = itemView.findViewById<TextView>(R.id.valueLabel)
            }
            ItemType.Graph -> {
                // Graph rows fetch only the container, so the two PathView fields stay null here.
                this.lineCanvas = itemView.findViewById<FrameLayout>(R.id.lineCanvas)
            }
            else -> {
            }
        }
    }
}
