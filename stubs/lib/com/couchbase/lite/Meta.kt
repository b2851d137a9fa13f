// Stand-in for Couchbase Lite's Meta, written for this app, with only the members the app calls:
// the document id as an expression, selected under the key "id".
package com.couchbase.lite

object Meta {
    val id = Expression("id") { id, _ -> id }
}
