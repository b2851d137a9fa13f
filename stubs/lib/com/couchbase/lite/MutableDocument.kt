// Stand-in for Couchbase Lite's MutableDocument, written for this app, with only the members the
// app calls: a document whose properties are set before Database.save.
package com.couchbase.lite

import org.json.JSONArray
import org.json.JSONObject

class MutableDocument(id: String, properties: Map<String, Any?> = emptyMap()) :
    Document(id, properties.mapValuesTo(LinkedHashMap()) { plain(it.value) }) {

    fun setLong(key: String, value: Long) {
        properties[key] = value
    }

    /** Takes maps, lists and plain values; as in Couchbase Lite, an org.json object is refused. */
    fun setValue(key: String, value: Any?) {
        require(value !is JSONObject && value !is JSONArray) { "Unsupported value type: ${value!!.javaClass.name}" }
        properties[key] = value
    }
}

/** Turns org.json values into the maps, lists and nulls that a document holds. */
internal fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
}
