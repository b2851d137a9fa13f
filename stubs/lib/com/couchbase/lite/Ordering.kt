// Stand-in for Couchbase Lite's Ordering, written for this app, with only the members the app
// calls: sorts a query's rows by one property, ascending unless descending() is asked.
package com.couchbase.lite

class Ordering private constructor(internal val property: String, internal val reverse: Boolean) {

    fun ascending() = Ordering(property, false)

    fun descending() = Ordering(property, true)

    companion object {
        fun property(property: String) = Ordering(property, false)
    }
}
