// Stand-in for Couchbase Lite's QueryBuilder, written for this app, with only the members the app
// calls: select(...).from(DataSource.database(db)) starts a Query.
package com.couchbase.lite

object QueryBuilder {
    fun select(vararg results: SelectResult) = Select(results.toList())
}

/** The selected columns, waiting for the data source. */
class Select internal constructor(private val results: List<SelectResult>) {
    fun from(source: DataSource) = Query(results, source.database)
}
