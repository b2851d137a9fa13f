// Stand-in for Couchbase Lite's Dictionary, written for this app, with only the members the app
// calls: a dictionary value of a query's row, read as a plain map.
package com.couchbase.lite

class Dictionary internal constructor(private val values: Map<String, Any?>) {

    fun toMap() = values
}
