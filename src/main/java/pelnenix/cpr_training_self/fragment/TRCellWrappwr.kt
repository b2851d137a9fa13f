/*
 * A row's kind plus payload; data-class equality compares only type.
 */
package pelnenix.cpr_training_self.fragment

data class TRCellWrappwr(val type: TRCell) {
    var buff = emptyList<Any?>()
    fun setItem(vararg values: Any?) {
        buff = values.toList()
    }
}
