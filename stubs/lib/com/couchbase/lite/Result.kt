// Stand-in for Couchbase Lite's Result, written for this app, with only the members the app calls:
// one row of a query, its columns by key.
package com.couchbase.lite

class Result internal constructor(private val values: Map<String, Any?>) {

    fun getString(key: String) = values[key] as? String

    /** A column that holds a dictionary, such as SelectResult.all()'s document body. */
    @Suppress("UNCHECKED_CAST")
    fun getDictionary(key: String) = (values[key] as? Map<String, Any?>)?.let { Dictionary(it) }

    fun toMap() = values
}
