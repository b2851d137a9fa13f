/*
 * Numbers each socket action from 0 to 7 and maps a received integer back to its action.
 */
package pelnenix.credo_edu.socket

enum class SocketAction(val value : Int) {
    error(0),
    enterMaster(1),
    enterCli(2),
    distribute(3),
    toMaster(4),
    close(5),
    exit(6),
    voice(7),
;

    companion object {
        /**
         * Inverse of value: any code outside 0 to 7, such as 8 or -1, yields null, so callers must
         * handle unknown actions.
         */
        fun build(value : Int) = when(value)
        {
            0 -> error
            1 -> enterMaster
            2 -> enterCli
            3 -> distribute
            4 -> toMaster
            5 -> close
            6 -> exit
            7 -> voice
            else -> null
        }
    }
}
