// Stand-in for Couchbase Lite's Database, written for this app, with only the members the app
// calls: a named local store of documents (id -> properties), kept in memory for the process and
// in one JSON file, <name>.json, under the context's files dir.
package com.couchbase.lite

import org.json.JSONObject
import java.io.File

class Database(internal val name: String, config: DatabaseConfiguration) {

    private val file = File(config.context.filesDir, "$name.json")

    // Every Database opened on the same file shares one map, so a save is seen by all of them.
    private val documents = synchronized(stores) { stores.getOrPut(file.path) { read(file) } }

    private var batching = false

    /** Runs work with its saves and deletes written to the file once, at its end. */
    fun inBatch(work: Runnable) = synchronized(documents) {
        batching = true
        try {
            work.run()
        } finally {
            batching = false
            write()
        }
    }

    fun getDocument(id: String): Document? = synchronized(documents) {
        documents[id]?.let { Document(id, LinkedHashMap(it)) }
    }

    fun save(document: MutableDocument) = synchronized(documents) {
        documents[document.id] = LinkedHashMap(document.properties)
        if (!batching) write()
    }

    fun delete(document: Document?) = synchronized(documents) {
        documents.remove(requireNotNull(document).id)
        if (!batching) write()
    }

    /** Closes this handle; the documents stay in the shared store and its file. */
    fun close() {}

    /** Every document as (id, properties), for a query. */
    internal fun snapshot() = synchronized(documents) { documents.map { it.key to it.value } }

    private fun write() = file.writeText(JSONObject(documents as Map<*, *>).toString())

    private companion object {
        val stores = HashMap<String, MutableMap<String, Map<String, Any?>>>()

        @Suppress("UNCHECKED_CAST")
        fun read(file: File): MutableMap<String, Map<String, Any?>> =
            if (file.exists()) LinkedHashMap(plain(JSONObject(file.readText())) as Map<String, Map<String, Any?>>)
            else LinkedHashMap()
    }
}
