// Stand-in for the socket.io server that relays live training sessions between a trainer's device
// and the students', written for this app from its callers (credo_edu/socket/SocketHandler.kt,
// SocketClient.kt, SocketMaster.kt) on the served netty-socketio. A session is a room named by its
// code. The trainer emits "master" (action 1 enter, 3 data to the students or to "dest", 5 close,
// 7 voice as binary) and a student "peripheral" (2 enter with the student's uid, 4 data to the
// master in "dest"); every answer goes out as "res" with the action and its data in "dat". A
// student's row comes from the data server (DataServer), which keeps the session id it is given.
// When one leaves, the rest of its room get its session id (6); "cus_ping" gets "cus_pong".
package stubs.server

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object SocketServer {
    private const val STUDENTS = "http://localhost:8080/data?name=Student"
    private val mapper = ObjectMapper()
    private var server: SocketIOServer? = null
    /** The master's session of each room, and the room of each session. */
    private val masters = ConcurrentHashMap<String, UUID>()
    private val rooms = ConcurrentHashMap<UUID, String>()

    /** Serves on localhost:[port], with the data server; a second call does nothing. */
    @Synchronized
    fun start(port: Int = 8081) {
        if (server != null) return
        DataServer.start()
        val config = Configuration()
        config.hostname = take(port)
        config.port = port
        // A binary event's attachment reaches the JSON as base64 broken into lines.
        config.jsonSupport = object : JacksonJsonSupport() {
            override fun init(objectMapper: ObjectMapper) {
                super.init(objectMapper)
                objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
            }
        }
        val s = SocketIOServer(config)
        server = s
        s.addEventListener("master", Map::class.java) { client, data, _ -> master(s, client, data) }
        s.addEventListener("peripheral", Map::class.java) { client, data, _ -> peripheral(s, client, data) }
        s.addEventListener("cus_ping", Any::class.java) { client, _, _ -> client.sendEvent("cus_pong", 0) }
        s.addDisconnectListener { client ->
            val code = rooms.remove(client.sessionId) ?: return@addDisconnectListener
            masters.remove(code, client.sessionId)
            s.getRoomOperations(code).sendEvent("res", client, res(6, "dat" to client.sessionId.toString()))
        }
        s.start()
        hold(port) { s.stop() }
    }

    private fun res(action: Int, vararg more: Pair<String, Any>) = mapOf("action" to action, *more)

    private fun action(data: Map<*, *>) = data["action"].toString().toInt()

    private fun join(client: SocketIOClient, code: String) {
        client.joinRoom(code)
        rooms[client.sessionId] = code
    }

    private fun master(s: SocketIOServer, client: SocketIOClient, data: Map<*, *>) {
        val code = data["code"] as String
        val room = s.getRoomOperations(code)
        when (action(data)) {
            1 -> {
                join(client, code)
                masters[code] = client.sessionId
                client.sendEvent("res", res(1, "dat" to client.sessionId.toString()))
            }
            3 -> {
                val out = res(3, "dat" to data["dat"]!!)
                val dest = data["dest"] as String?
                if (dest == null) room.sendEvent("res", client, out)
                else s.getClient(UUID.fromString(dest))?.sendEvent("res", out)
            }
            5 -> {
                masters.remove(code)
                room.sendEvent("res", res(5))
            }
            7 -> room.sendEvent("res", client, res(7, "dat" to Base64.getMimeDecoder().decode(data["dat"] as String)))
        }
    }

    private fun peripheral(s: SocketIOServer, client: SocketIOClient, data: Map<*, *>) {
        val code = data["code"] as String
        when (action(data)) {
            2 -> {
                val master = masters[code]?.let { s.getClient(it) }
                val student = master?.let { student(data["id"] as String, client.sessionId.toString()) }
                if (master == null || student == null) return client.sendEvent("res", res(0, "err" to 2))
                join(client, code)
                master.sendEvent("res", res(2, "dest" to "master", "dat" to student))
                client.sendEvent("res", res(2, "dest" to "peripheral",
                        "dat" to mapOf("master" to master.sessionId.toString(), "peripheral" to student)))
            }
            4 -> s.getClient(UUID.fromString(data["dest"] as String))?.sendEvent("res", res(4, "dat" to data["dat"]!!))
        }
    }

    /** The student's row on the data server, given the session id, which the row keeps. */
    private fun student(uid: String, sessionId: String): Map<*, *>? {
        val row = mapper.readValue(data(mapOf("cruds" to "find", "qry" to mapOf("uid" to uid))), List::class.java)
                .firstOrNull() as Map<*, *>? ?: return null
        data(mapOf("cruds" to "save", "qry" to mapOf("objectId" to row["objectId"]),
                "additional_condition" to mapOf("sessionId" to sessionId)))
        return row + ("sessionId" to sessionId)
    }

    private fun data(body: Map<String, Any?>): String {
        val conn = URL(STUDENTS).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { mapper.writeValue(it, body) }
        return conn.inputStream.use { it.reader().readText() }
    }
}
