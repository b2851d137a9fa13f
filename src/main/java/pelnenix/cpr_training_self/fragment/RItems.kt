/*
 * Pairs an image resource id with a text string.
 */
package pelnenix.cpr_training_self.fragment

data class RItems(
        var imvSource: Int,
        var txt: String
)
