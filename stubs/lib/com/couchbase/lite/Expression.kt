// Stand-in for Couchbase Lite's Expression, written for this app, with only the members the app
// calls: a value worked out from a document (its id and properties), for a query's where and limit.
package com.couchbase.lite

class Expression internal constructor(
    internal val key: String?,
    internal val evaluate: (id: String, properties: Map<String, Any?>) -> Any?
) {

    /** True when this value is one of the list's. */
    fun `in`(list: Expression) = Expression(null) { id, p ->
        (list.evaluate(id, p) as? Collection<*>)?.any { same(evaluate(id, p), it) } == true
    }

    fun and(other: Expression) = Expression(null) { id, p -> evaluate(id, p) == true && other.evaluate(id, p) == true }

    fun equalTo(other: Expression) = Expression(null) { id, p -> same(evaluate(id, p), other.evaluate(id, p)) }

    fun lessThan(other: Expression) = Expression(null) { id, p ->
        val a = evaluate(id, p)
        val b = other.evaluate(id, p)
        a != null && b != null && order(a, b) < 0
    }

    companion object {
        fun property(name: String) = Expression(name) { _, p -> p[name] }

        fun value(constant: Any?) = Expression(null) { _, _ -> constant }

        fun string(text: String?) = value(text)

        fun intValue(number: Int) = value(number)

        fun doubleValue(number: Double) = value(number)
    }
}

/** Numbers are equal by value whatever their type (a stored Long and a Double), others by equals. */
internal fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** Puts null first, numbers by value and anything else by its text. */
internal fun order(a: Any?, b: Any?): Int = when {
    a == null || b == null -> (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    else -> a.toString().compareTo(b.toString())
}
