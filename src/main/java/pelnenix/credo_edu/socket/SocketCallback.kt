/*
 * Gives every SocketResponse method a default body, so an implementer overrides only the events it
 * cares about and can use processing as a single hook for busy state.
 */
package pelnenix.credo_edu.socket

import pelnenix.credo_edu.model.CMD
import pelnenix.credo_edu.model.Student
import org.json.JSONObject

interface SocketCallback : SocketResponse {
    /**
     * Empty by default; an override is told false after any event whose default body is kept, such
     * as connected or audio.
     */
    override fun processing(start: Boolean) {
    }

    override fun client(student: Student, masterSessionId: String?) {
        // An override of this or any other event method that skips super no longer triggers
        // processing(false).
        processing(false)
    }

    override fun master(sessionId: String, prevCmd: CMD?) {
        processing(false)
    }

    override fun exit(sessionId: String) {
        processing(false)
    }

    override fun error(req: SocketAction) {
        processing(false)
    }

    override fun disconnected() {
        processing(false)
    }

    override fun connected() {
        processing(false)
    }

    override fun distribute(dat: JSONObject) {
        processing(false)
    }

    override fun close() {
        processing(false)
    }

    override fun audio(dat: ByteArray) {
        processing(false)
    }

    override fun upload(dat: JSONObject) {
        processing(false)
    }
}
