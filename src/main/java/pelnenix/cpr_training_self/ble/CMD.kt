/*
 * Command codes stored as integers. from maps a received integer back to its command.
 */
package pelnenix.cpr_training_self.ble

enum class CMD(val v: Int) {
    READY(0xf1),
    CALL(0xf2),
    PRACTICE(0xf3),
    EVALUATION(0xf4),
    NEW_RANGE(0xf5),
    NEW_NAME(0xf6),
    RESET(0xf7),
    POWER_OFF(0xff);


    companion object {
        /**
         * An unmatched value gives null.
         */
        fun from(findValue: Int): CMD? = CMD.values().firstOrNull { it.v == findValue }
    }
}
