/*
 * Declares the callbacks a socket data handler implements; SocketDataReceived gives each an empty
 * default.
 */
package pelnenix.credo_edu.socket

interface SocketDatagram {
    fun changeMode(
        toCmdInt : Int
    )

    fun changeRange(min : Float, max : Float)

    fun changeBpm(to : Double)

    fun changeDuration(to : Double)

    fun send(cmdInt : Int)

    fun mesReceived(str : String)

    fun askDeatil(on : Boolean)
}
