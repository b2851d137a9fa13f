/*
 * Three enum constants; each constant's mutable item is one slot shared app-wide.
 */
package pelnenix.cpr_training_self

enum class TestItem {
    first, second, third;

    var item: Int? = null
}
