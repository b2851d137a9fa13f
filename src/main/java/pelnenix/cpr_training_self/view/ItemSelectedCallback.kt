/*
 * Receives the index and text of a choice made in DropView.
 */
package pelnenix.cpr_training_self.view

interface ItemSelectedCallback {
    fun onTapped(index: Int, itemStr: String)
}
