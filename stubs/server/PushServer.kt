// Stand-in for Firebase Cloud Messaging's send call, written for this app from its caller
// (NotStt.sendPush): it is not rebuilt; it keeps each push it is sent, in order, so that the start
// and the tests can see what would have gone out to which tokens. POST /fcm/send on localhost.
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object PushServer {
    /** The pushes received, as sent: registration_ids, notification {title, body}, data. */
    val sent: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
    private var started = false

    /** Listens on localhost:[port]; a second call does nothing. */
    @Synchronized
    fun start(port: Int = 8083) {
        if (started) return
        started = true
        val server = HttpServer.create(InetSocketAddress(take(port), port), 0)
        hold(port) { server.stop(0) }
        server.createContext("/fcm/send") { exchange ->
            val push = JsonParser().parse(exchange.requestBody.reader().readText()).asJsonObject
            sent += push
            val body = """{"success": ${push.getAsJsonArray("registration_ids")?.size() ?: 0}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }
}
