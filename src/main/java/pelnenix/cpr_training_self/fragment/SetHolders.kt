/*
 * Maps each settings row kind to the integer view type SetViewHolder switches on.
 */
package pelnenix.cpr_training_self.fragment

enum class SetHolders(var v: Int) {
    Blank(0),
    Piture(1),
    Common(2)
}
