// Stand-in for Couchbase Lite's Result, written for this app, with only the members the app calls:
// one row of a query, its columns by key.
package com.couchbase.lite

class Result internal constructor(private val values: Map<String, Any?>) {

    fun getString(key: String) = values[key] as? String

    fun getValue(key: String) = values[key]

    fun toMap() = values
}
