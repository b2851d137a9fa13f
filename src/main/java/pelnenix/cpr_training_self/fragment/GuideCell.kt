package pelnenix.cpr_training_self.fragment

import android.view.View
import android.widget.ImageView
import pelnenix.cpr_training_self.R

/**
 * Opens the guide when the still image is tapped
 */
internal class GuideCell(private val view: View) {
    /**
     * Each call replaces the image's click listener, so only the latest interface receives
     * guideTapped.
     */
    fun setInterface(trInterface: TRCellInterface){
        view
                .findViewById<ImageView>(R.id.imvStill)
                .setOnClickListener {
                    trInterface.guideTapped()
                }
    }
}
