package pelnenix.cpr_training_self.fragment

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import pelnenix.cpr_training_self.R

import me.grantland.widget.AutofitTextView

/**
 * @property isHeader true if this view holder consists of headerView
 * @property hview layout view of holder
 * @property arrView indicator image shown on headerView
 * @property dateNameLabel TextView bearing training date as text
 * @property dateProgress ProgressBar shown on headerView
 * @property nameLabel TextView showing the name of a record
 * @property checkBox CheckBox of a record item
 * @property timeLabel TextView to show time record
 * @property scoreLabel TextView to show performance measure
 */
internal class RcdHolder(var isHeader:Boolean, itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

    /**
     * Set for both kinds, from mainContainer_date on headers and mainContainer_score on records.
     */
    var hview :LinearLayout? = null
    /**
     * Header-only views; they stay null on record holders.
     */
    var arrView : ImageView? = null
    var dateNameLabel : TextView? = null
    var dateProgress : ProgressBar? = null

    /**
     * Record-only views; they stay null on header holders.
     */
    var checkBox : CheckBox? = null
    var nameLabel : AutofitTextView? = null
    var timeLabel : TextView? = null
    var scoreLabel : TextView? = null

    /**
     * isHeader must match the inflated layout. findViewById returns null for an id the layout
     * lacks, so a mismatch leaves the fields null instead of failing here.
     */
    init {
        if(isHeader){
            hview = this.itemView.findViewById(R.id.mainContainer_date)
            arrView = this.itemView.findViewById(R.id.rcd_indicator)
            dateNameLabel = this.itemView.findViewById(R.id.rcd_dtv)
            dateProgress = this.itemView.findViewById(R.id.dateProgress)
        }else{
            hview = this.itemView.findViewById(R.id.mainContainer_score)
            checkBox = this.itemView.findViewById(R.id.checkBox)
            nameLabel = this.itemView.findViewById(R.id.snLabel)
            timeLabel = this.itemView.findViewById(R.id.sntimeLabel)
            scoreLabel = this.itemView.findViewById(R.id.sn_scoreLabel)
        }
    }
}
