// Stand-in for Couchbase Lite's DataSource, written for this app, with only the members the app
// calls: the database that a query reads.
package com.couchbase.lite

class DataSource private constructor(internal val database: Database) {

    companion object {
        fun database(database: Database) = DataSource(database)
    }
}
