// Stand-in for Couchbase Lite's Query, written for this app, with only the members the app calls:
// filters a database's documents by the where expression, sorts them by the ordering, cuts them to
// the limit and returns one Result a document. A null where, ordering or limit is left out.
package com.couchbase.lite

class Query internal constructor(
    private val results: List<SelectResult>,
    private val database: Database,
    private val condition: Expression? = null,
    private val ordering: Ordering? = null,
    private val count: Expression? = null
) {

    fun where(expression: Expression?) = Query(results, database, expression, ordering, count)

    fun orderBy(ordering: Ordering?) = Query(results, database, condition, ordering, count)

    fun limit(limit: Expression?) = Query(results, database, condition, ordering, limit)

    fun execute(): List<Result> {
        var rows = database.snapshot().filter { (id, p) -> condition == null || condition.evaluate(id, p) == true }
        if (ordering != null) {
            val sign = if (ordering.reverse) -1 else 1
            rows = rows.sortedWith { a, b -> sign * order(a.second[ordering.property], b.second[ordering.property]) }
        }
        if (count != null) rows = rows.take((count.evaluate("", emptyMap()) as Number).toInt())
        return rows.map { (id, p) -> Result(results.associate { it.column(database.name, id, p) }) }
    }
}
