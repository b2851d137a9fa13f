/*
 * Holds the data for one list row: its type plus optional left and right key/value strings or a
 * list of CPR data rows. Whichever secondary constructor matches the row's shape fills these in.
 */
package pelnenix.cpr_training_self.fragment

import pelnenix.cpr_training_self.data.CPR_Data_Row

internal data class Item(val type:ItemType) {
    var lk:String? = null; var lv:String? = null
    var rk:String? = null; var rv:String? = null

    /**
     * A lone string goes into lk only, and lv stays null.
     */
    constructor(t:ItemType, v:String) : this(t) {
        lk = v
    }

    var rows:MutableList<CPR_Data_Row>? = null
    constructor(t:ItemType, rows:MutableList<CPR_Data_Row>?) : this(t) {
        this.rows = rows
    }

    constructor(t:ItemType, k:String, v:String) : this(t) {
        lk = k; lv = v
    }

    constructor(t:ItemType, k0:String, v0:String, k1:String, v1:String) : this(t) {
        lk = k0; lv = v0
        rk = k1; rv = v1
    }
}
