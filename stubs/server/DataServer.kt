// Stand-in for the app's data server and auth server, written for this app from its callers
// (ApiData, ApiAuth, ETUser and the models): one HTTP server on localhost that keeps each class's
// rows in memory as JSON objects. POST /data?name=<ClassName> finds, saves, removes and counts
// rows; POST /grandauth/<action> signs in, issues and checks codes and sets passwords on the rows
// of the class that the request names. There is no mail here: each code it issues is printed, and
// codeFor reads it in the same process. The News rows come from stubs/server/news.json.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Each Robolectric sandbox loads its own copy of the stand-ins. The server that another sandbox's
 * copy keeps on [port] is stopped, so that this copy's state serves; answers the host to bind.
 */
fun take(port: Int): String {
    (System.getProperties().remove("stubs.server.$port") as? Runnable)?.run()
    return "localhost"
}

/** Keeps the way to stop the server on [port] where [take] in another sandbox finds it. */
fun hold(port: Int, stop: Runnable) {
    System.getProperties()["stubs.server.$port"] = stop
}

object DataServer {
    /** Relative to the app module, where Maven runs the start and the tests. */
    private const val NEWS_FILE = "../stubs/server/news.json"
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"

    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val codes = mutableMapOf<String, String>()
    private val random = SecureRandom()
    private var started = false

    /** A request that the server turns down with this status. */
    private class Refusal(val status: Int, message: String) : Exception(message)

    /** Serves both on localhost:[port]. A second call does nothing. */
    @Synchronized
    fun start(port: Int = 8080) {
        if (started) return
        started = true
        val news = JsonParser().parse(File(NEWS_FILE).readText()).asJsonArray
        news.forEach { table("News").add(it.asJsonObject) }
        val server = HttpServer.create(InetSocketAddress(take(port), port), 0)
        hold(port) { server.stop(0) }
        server.createContext("/data") { exchange ->
            val name = exchange.requestURI.query?.split("&")
                    ?.firstOrNull { it.startsWith("name=") }?.removePrefix("name=")
            serve(exchange) { data(name ?: throw Refusal(400, "no name"), it) }
        }
        server.createContext("/grandauth/") { exchange ->
            serve(exchange) { auth(exchange.requestURI.path.removePrefix("/grandauth/"), it) }
        }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    /** The last code issued for [mail], as the server printed it. */
    @Synchronized
    fun codeFor(mail: String): String? = codes[mail]

    private fun serve(exchange: HttpExchange, work: (JsonObject) -> JsonElement) {
        val (status, body) = try {
            val request = JsonParser().parse(exchange.requestBody.reader().readText()).asJsonObject
            200 to synchronized(this) { work(request).toString() }
        } catch (e: Refusal) {
            e.status to failure(e.message)
        } catch (e: Exception) {
            400 to failure(e.toString())
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun failure(message: String?) = JsonObject().apply { addProperty("error", message) }.toString()

    private fun result(value: Number) = JsonObject().apply { addProperty("result", value) }

    private fun table(name: String) = tables.getOrPut(name) { mutableListOf() }

    private fun data(name: String, request: JsonObject): JsonElement {
        val rows = table(name)
        val obj: JsonObject? = request.getAsJsonObject("obj")
        val qry: JsonObject = request.getAsJsonObject("qry") ?: JsonObject()
        val condition: JsonObject? = request.getAsJsonObject("additional_condition")
        return when (request.get("cruds")?.asString) {
            "find" -> find(rows.filter { matches(it, qry) }, condition)
            "count" -> result(rows.count { matches(it, qry) })
            "save" -> when {
                obj != null -> save(rows, obj)
                condition != null -> result(update(rows, qry, condition))
                else -> throw Refusal(400, "nothing to save")
            }
            "remove" -> {
                val which = if (obj == null) qry else JsonObject().apply { add("objectId", obj.get("objectId")) }
                val before = rows.size
                rows.removeAll { matches(it, which) }
                result(before - rows.size)
            }
            else -> throw Refusal(400, "unknown cruds")
        }
    }

    /**
     * The rows in the order of the condition's sort (its fields in turn, -1 descending), up to its
     * limit.
     */
    private fun find(rows: List<JsonObject>, condition: JsonObject?): JsonArray {
        var found = rows
        for ((field, way) in condition?.getAsJsonObject("sort")?.entrySet().orEmpty().reversed()) {
            val order = compareBy<JsonObject> { sortKey(it.get(field)) }
            found = found.sortedWith(if (way.asInt < 0) order.reversed() else order)
        }
        condition?.get("limit")?.let { found = found.take(it.asInt) }
        return JsonArray().apply { found.forEach { add(it) } }
    }

    private fun sortKey(value: JsonElement?): Comparable<*>? = when {
        value == null || !value.isJsonPrimitive -> null
        value.asJsonPrimitive.isNumber -> value.asDouble
        else -> value.asString
    }

    /** Inserts obj, or replaces the row with its objectId; a new row gets an objectId. */
    private fun save(rows: MutableList<JsonObject>, obj: JsonObject): JsonObject {
        val id = obj.get("objectId")
        if (id == null || id.isJsonNull) {
            obj.addProperty("objectId", UUID.randomUUID().toString().replace("-", ""))
        }
        val at = rows.indexOfFirst { it.get("objectId") == obj.get("objectId") }
        if (at < 0) rows.add(obj) else rows[at] = obj
        return obj
    }

    /** Sets the fields on every row that matches; answers how many rows that was. */
    private fun update(rows: List<JsonObject>, qry: JsonObject, fields: JsonObject): Int {
        val matching = rows.filter { matches(it, qry) }
        matching.forEach { row -> fields.entrySet().forEach { (key, value) -> row.add(key, value) } }
        return matching.size
    }

    private fun matches(row: JsonObject, qry: JsonObject) =
            qry.entrySet().all { (key, cond) -> fits(row.get(key), cond) }

    /**
     * A condition is a value to equal or an object of operators ($lte, $in, $regex); either holds
     * for an array when it holds for any element.
     */
    private fun fits(value: JsonElement?, cond: JsonElement): Boolean {
        val values = when {
            value == null -> listOf()
            value.isJsonArray -> value.asJsonArray.toList() + value
            else -> listOf(value)
        }
        val isOperators = cond.isJsonObject && cond.asJsonObject.keySet().any { it.startsWith("$") }
        if (!isOperators) return cond in values
        return cond.asJsonObject.entrySet().all { (op, arg) ->
            when (op) {
                "\$lte" -> values.any { isNumber(it) && isNumber(arg) && it.asDouble <= arg.asDouble }
                "\$in" -> arg.isJsonArray && values.any { it in arg.asJsonArray }
                "\$regex" -> values.any { isText(it) && Regex(arg.asString).containsMatchIn(it.asString) }
                else -> false
            }
        }
    }

    private fun isNumber(value: JsonElement) = value.isJsonPrimitive && value.asJsonPrimitive.isNumber

    private fun isText(value: JsonElement) = value.isJsonPrimitive && value.asJsonPrimitive.isString

    private fun auth(action: String, request: JsonObject): JsonElement {
        val rows = table(request.get("className").asString)
        val bd = request.getAsJsonObject("bd")
        fun text(key: String) = bd.get(key)?.takeUnless { it.isJsonNull }?.asString ?: throw Refusal(400, "no $key")
        /** The row whose fields hold these values; with none, the request is refused with [status]. */
        fun user(status: Int, vararg fields: Pair<String, String>) =
                rows.firstOrNull { row -> fields.all { (key, value) -> row.get(key) == JsonPrimitive(value) } }
                        ?: throw Refusal(status, "no such user")
        when (action) {
            "login" -> return user(401, "mail" to text("id"), "password" to text("pw"))
            "sendcode" -> issue(user(404, "mail" to text("mail")), code(6, "0123456789"))
            "confirmcode" -> {
                val row = user(404, "mail" to text("mail"))
                if (codes[text("mail")] != text("code")) throw Refusal(401, "wrong code")
                row.addProperty("isVerified", true)
            }
            "resetpw" -> {
                val row = user(404, "mail" to text("mail"), "name" to text("name"))
                row.addProperty("password", issue(row, code(8, CODE_CHARS)))
            }
            "changepw" -> {
                val row = user(404, "mail" to text("mail"), "name" to text("name"))
                row.addProperty("password", text("pw"))
            }
            else -> throw Refusal(404, "unknown action")
        }
        return JsonObject().apply { addProperty("result", true) }
    }

    private fun code(length: Int, chars: String) = String(CharArray(length) { chars[random.nextInt(chars.length)] })

    /** Keeps and prints a code for the row's mail, in place of mailing it. */
    private fun issue(row: JsonObject, code: String): String {
        val mail = row.get("mail").asString
        codes[mail] = code
        println("DataServer: code for $mail: $code")
        return code
    }
}
