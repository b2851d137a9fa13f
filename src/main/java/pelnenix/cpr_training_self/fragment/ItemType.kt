/*
 * Lists the kinds of list rows, each with an integer code; from looks up a kind by its code.
 */
package pelnenix.cpr_training_self.fragment

enum class ItemType (val v:Int) {
    MainHeader(0),
    SubHeader(1),
    DoubleEntry(2),
    SingleEntry(3),
    Graph(4);

    companion object {
        fun from(v:Int) : ItemType? {
            // first throws NoSuchElementException when no constant has code v.
            return ItemType.values().first { it.v == v }
        }
    }
}
