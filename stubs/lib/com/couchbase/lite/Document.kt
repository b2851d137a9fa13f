// Stand-in for Couchbase Lite's Document, written for this app, with only the members the app
// calls: a stored document's id and properties, read from a Database.
package com.couchbase.lite

open class Document internal constructor(internal val id: String, internal val properties: MutableMap<String, Any?>) {

    fun toMutable() = MutableDocument(id, properties)
}
