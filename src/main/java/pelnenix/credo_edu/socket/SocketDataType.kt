/*
 * Numbers the kinds of socket data payload from 0 to 7 and maps a received integer back to its
 * kind.
 */
package pelnenix.credo_edu.socket

enum class SocketDataType(val value : Int) {
    mode(0),
    bpm(1),
    range(2),
    duration(3),
    indicating(4),
    mes(5),
    askDetail(6),
    resDetail(7),
    ;

    companion object {
        /**
         * Any integer outside 0 to 7 returns null instead of throwing.
         */
        fun build(v : Int) = when(v)
        {
            0 -> mode
            1 -> bpm
            2 -> range
            3 -> duration
            4 -> indicating
            5 -> mes
            6 -> askDetail
            7 -> resDetail
            else -> null
        }
    }
}
