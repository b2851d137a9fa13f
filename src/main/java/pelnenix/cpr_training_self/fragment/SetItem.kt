/*
 * Holds one settings row: its SetItemType plus optional key, value and icon, which the secondary
 * constructors fill in different subsets, leaving the rest null.
 */
package pelnenix.cpr_training_self.fragment

import pelnenix.cpr_training_self.R

data class SetItem(var type: SetItemType) {

    var icon: Int? = null
    var key: String? = null
    var value: String? = null
    /**
     * Starts as a color resource id and can be reassigned per row to change the value text color.
     */
    var valueLabelColor: Int = R.color.colorDarkTuneDark

    constructor(t: SetItemType, k: String) : this(t) {
        key = k
    }

    constructor(t: SetItemType, k: String, v: String) : this(t) {
        key = k
        value = v
    }

    constructor(t: SetItemType, k: String, icon: Int?) : this(t) {
        key = k
        this.icon = icon
    }

    constructor(t: SetItemType, key: String, value: String, icon: Int?): this(t) {
        this.key = key
        this.value = value
        this.icon = icon
    }
}
