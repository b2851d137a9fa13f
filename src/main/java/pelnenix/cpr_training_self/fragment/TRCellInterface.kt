/*
 * Callbacks that the adapter hands to every row cell so that cell events reach the hosting screen;
 * the header cell, for one, calls profileTapped when its badge is tapped.
 */
package pelnenix.cpr_training_self.fragment

import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Trainer

interface TRCellInterface {
    fun follow(err: String)

    fun refreshTrainer()

    fun found(trainers: List<Trainer>)

    fun unfollow(trainer: Trainer)

    fun follow(trainer: Trainer)

    fun profileTapped()

    fun guideTapped()

    fun activeItemTapped(ch: Channel?, tr: Trainer?)

    fun listItemTapped(tr: Trainer)

    fun searchBarChanged(focused: Boolean)
}
