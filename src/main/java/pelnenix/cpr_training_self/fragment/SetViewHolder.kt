/*
 * Caches the child views of one settings row, choosing which to look up by the integer layout
 * number passed in. Common rows fill the key, value, icon and background fields, while Piture rows
 * fill the letter view, user name label and edit button. The fields of the other layout stay null,
 * so code using a holder must check its number first.
 */
package pelnenix.cpr_training_self.fragment

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import com.github.pavlospt.roundedletterview.RoundedLetterView

import pelnenix.cpr_training_self.R

import me.grantland.widget.AutofitTextView

/**
 * itemView is force-unwrapped, so passing a null view throws here.
 */
class SetViewHolder(var t: Int, itemView: View?): RecyclerView.ViewHolder(itemView!!) {

    var keyLabel: AutofitTextView? = null
    var valueLabel: AutofitTextView? = null
    var iconImageView: ImageView? = null
    var mainBack: LinearLayout? = null

    var letterView: RoundedLetterView? = null
    var userNameLabel: AutofitTextView? = null
    var userNameEditView: ImageButton? = null

    init {
        // Blank (0) or any unknown number matches no branch, leaving every field null.
        when(t) {
            SetHolders.Common.v -> {
                keyLabel = this.itemView.findViewById(R.id.keyLabel)
                valueLabel = this.itemView.findViewById(R.id.valueLabel)
                iconImageView = this.itemView.findViewById(R.id.iconView)
                mainBack = this.itemView.findViewById(R.id.mainCellBack)
            }
            SetHolders.Piture.v -> {
                letterView = this.itemView.findViewById(R.id.letterView)
                userNameLabel = this.itemView.findViewById(R.id.userNameLabel)
                userNameEditView = this.itemView.findViewById(R.id.nameEditBtn)
            }
        }
    }
}
