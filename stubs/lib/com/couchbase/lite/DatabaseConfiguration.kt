// Stand-in for Couchbase Lite's DatabaseConfiguration, written for this app, with only the members
// the app calls: it names the context whose files dir holds the database.
package com.couchbase.lite

import android.content.Context

class DatabaseConfiguration(internal val context: Context)
