package pelnenix.credo_edu.socket

import pelnenix.credo_edu.model.CMD
import pelnenix.credo_edu.model.Student
import org.json.JSONObject

/**
 * In SocketCallback, every default except processing calls processing(false); masterSessionId and
 * prevCmd may be null.
 */
interface SocketResponse {

    fun processing(start: Boolean)

    fun client(student: Student, masterSessionId: String?)

    fun master(sessionId: String, prevCmd: CMD?)

    fun exit(sessionId: String)

    fun error(req: SocketAction)

    fun disconnected()

    fun connected()

    fun distribute(dat : JSONObject)

    fun close()

    fun audio(dat : ByteArray)

    fun upload(dat : JSONObject)
}
