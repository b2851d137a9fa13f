/*
 * Records string values per holder key in a private SharedPreferences file named by TAG, so that
 * insert can mark a value and isInclude can later test for it.
 */
package pelnenix.cpr_training_self.data

import android.content.Context
import android.content.SharedPreferences

import pelnenix.cpr_training_self.utils.Print

class RemoteCPRMarker {
    companion object {
        private const val TAG = "REMOTECPRMARKER"
        fun insert(context: Context, value: String, hd: String) {
            context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .let { pref ->
                    val origin = pref.getStringSet(hd, setOf())
                    // A value already in the set causes no write at all.
                    if (!origin.contains(value)) {
                        // The stored set is copied rather than edited, because SharedPreferences
                        // does not allow changing the set that getStringSet returns.
                        val new = mutableListOf<String>()
                        new.addAll(origin)
                        new.add(value)
                        Print.w(TAG, "marker old: $origin and new $new")
                        // commit writes synchronously, so a following isInclude sees the new
                        // value.
                        pref.edit().putStringSet(hd, new.toSet())
                            .commit()
                    }
                }
        }

        fun isInclude(context: Context, value: String, holder: String): Boolean {
            context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .let { pref ->
                    Print.e(TAG, "value: ${pref.getStringSet(holder, null)}")
                    // An unknown holder yields null, and so false.
                    return pref.getStringSet(holder, null)?.contains(value) ?: false
                }
        }
    }
}
