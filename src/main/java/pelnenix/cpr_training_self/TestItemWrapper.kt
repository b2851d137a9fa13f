/*
 * Pairs a TestItem with a mutable value that equality ignores.
 */
package pelnenix.cpr_training_self

data class TestItemWrapper(val item: TestItem) {

    var value: Int? = null
}
