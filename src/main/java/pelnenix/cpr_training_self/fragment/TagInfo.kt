/*
 * Groups CPR_Info entries under one tag string with a loading flag; count reports one more than
 * the entry total.
 */
package pelnenix.cpr_training_self.fragment

import pelnenix.cpr_training_self.data.CPR_Info

internal data class TagInfo(val str: String) {
    var list: MutableList<CPR_Info> = ArrayList()
    var isLoading = false
    val count: Int
        get() = list.size + 1
}
