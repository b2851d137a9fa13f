/*
 * Supplies empty bodies for every SocketDatagram callback, so implementers override only the
 * messages they react to.
 */
package pelnenix.credo_edu.socket

interface SocketDataReceived : SocketDatagram {
    override fun changeMode(toCmdInt: Int) { }

    override fun changeRange(min: Float, max: Float) { }

    override fun changeBpm(to: Double) { }

    override fun changeDuration(to: Double) { }

    override fun send(cmdInt: Int) {}

    override fun mesReceived(str: String) {}

    override fun askDeatil(on: Boolean) {}
}
