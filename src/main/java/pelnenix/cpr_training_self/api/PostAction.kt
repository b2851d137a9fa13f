/*
 * Maps each data operation to its bare string, with no slash.
 */
package pelnenix.cpr_training_self.api

enum class PostAction(val str: String) {
    Count("count"),
    Find("find"),
    Save("save"),
    Remove("remove")
}
