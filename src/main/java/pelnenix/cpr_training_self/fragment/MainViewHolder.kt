/*
 * Holds one card cell's views, looking up the container card, the image, the text label and the
 * auto-fitting text once when the holder is created.
 */
package pelnenix.cpr_training_self.fragment

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelnenix.cpr_training_self.R
import me.grantland.widget.AutofitTextView

internal class MainViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    var cont: CardView = view.findViewById<CardView>(R.id.item_container)
    var imv: ImageView = view.findViewById<ImageView>(R.id.fimv)
    var txt: TextView = view.findViewById<TextView>(R.id.item_txt)
    /**
     * Each property is non-null, so the inflated layout must contain all four ids.
     */
    var imvTx: AutofitTextView = view.findViewById<AutofitTextView>(R.id.imvtv)
}
