/*
 * Maps one-byte command codes to enum constants; build decodes a raw int, and toStatus and
 * isActionMode single out the three mode-setting commands.
 */
package pelnenix.credo_edu.model

enum class CMD(val v: Int) {

    ready(0xF1),
    call(0xF2),
    practice(0xF3),
    evaluationStart(0xF4),
    newRange(0xF5),
    newName(0xF6),
    reset(0xF7),
    powerOff(0xFF);

    companion object {
        /**
         * Unlisted codes such as 0xF0 yield null; each branch must match the constructor value of
         * its constant.
         */
        fun build(cmdInt: Int): CMD? {
            return when (cmdInt) {
                0xFF -> powerOff
                0xF7 -> reset
                0xF6 -> newName
                0xF5 -> newRange
                0xF4 -> evaluationStart
                0xF3 -> practice
                0xF2 -> call
                0xF1 -> ready
                else -> null
            }
        }
    }

    fun toStatus(): Status? {
        return when (this) {
            ready -> Status.ready
            evaluationStart -> Status.evaluation
            practice -> Status.practice
            else -> null
        }
    }

    /**
     * True for the same three commands for which toStatus returns non-null.
     */
    fun isActionMode(): Boolean {
        return this == ready || this == evaluationStart || this == practice
    }
}
