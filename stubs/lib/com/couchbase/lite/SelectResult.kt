// Stand-in for Couchbase Lite's SelectResult, written for this app, with only the members the app
// calls: a column of a query's rows, an expression under its key (Meta.id under "id") or, for
// all(), the document's properties under the database name.
package com.couchbase.lite

class SelectResult private constructor(
    internal val column: (database: String, id: String, properties: Map<String, Any?>) -> Pair<String, Any?>
) {

    companion object {
        fun expression(expression: Expression) = SelectResult { _, id, p -> expression.key.orEmpty() to expression.evaluate(id, p) }

        fun all() = SelectResult { database, _, p -> database to p }
    }
}
