/*
 * Lists the row kinds the adapter can show, each with a fixed integer view type; build reverses
 * that mapping and turns any value outside 0 to 6 into blank.
 */
package pelnenix.cpr_training_self.fragment

enum class TRCell(val viewType: Int) {
    mainHeader(0),
    active(1),
    searchBar(2),
    guide(3),
    subHeader(4),
    listItem(5),
    nullCell(6),
    blank(7);
    fun toWrapper() = TRCellWrappwr(this)

    companion object {
        fun build(v: Int): TRCell = when(v) {
            0 -> mainHeader
            1 -> active
            2-> searchBar
            3-> guide
            4 -> subHeader
            5 -> listItem
            6 -> nullCell
            else -> blank
        }
    }
}
