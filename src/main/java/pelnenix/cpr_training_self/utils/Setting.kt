/*
 * Stores training settings in private SharedPreferences, loading each value once at construction
 * and writing it back synchronously with commit whenever its setter runs. The text and interval
 * properties are recomputed from the current fields on every read. changeRange stores new depths,
 * forgets the addresses recorded by affectReange, and announces the range on the shared Bus;
 * isAffected then reports whether an address has been recorded since. One instance is shared
 * through getSharedSetting.
 */
package pelnenix.cpr_training_self.utils

import android.content.Context
import android.content.SharedPreferences
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.CPR_Info

class Setting(private var context: Context) {

    val sp: SharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)

    var minDepth: Float = sp.getFloat(PROPER_DEPTH_MIN_KEY, 4.5f)
        set(value) {
            field = value
            sp.edit().putFloat(PROPER_DEPTH_MIN_KEY, value).commit()
        }

    var maxDepth: Float = sp.getFloat(PROPER_DEPTH_MAX_KEY, 6f)
        set(value) {
            field = value
            sp.edit().putFloat(PROPER_DEPTH_MAX_KEY, value).commit()
        }


    val rangeString : String
        get() {
            val min : String = String.format("%.1f", minDepth)
            val max : String = String.format("%.1f", maxDepth)
            return min + "~" + max + " [cm]"
        }


    var bpmRef : Float = sp.getFloat(PROPER_BPM_KEY, 110f)
        set(value) {
            field = value
            sp.edit().putFloat(PROPER_BPM_KEY, value).commit()
        }

    /**
     * Milliseconds per beat, e.g. 110 bpm gives 60/110*1000 = 545.45, truncated to 545.
     */
    val beepInterval : Long
        get() = (60f/bpmRef*1000f).toLong()

    var ex_duration : Long = sp.getLong(EXAM_DURATION_KEY, 120_000)
        set(value) {
            field = value
            sp.edit().putLong(EXAM_DURATION_KEY, value).commit()
        }

    val durationString : String
        get() {
            // Leftover milliseconds are dropped, e.g. 90_000 gives "1 m 30 s", 120_000 gives "2 m"
            // and 45_000 gives "45 s".
            val min : Long = (ex_duration / 1000) / 60
            val sec : Long = (ex_duration / 1000) % 60
            if (min == 0L)
                return sec.toString() + " s"
            if (sec == 0L)
                return min.toString() + " m"

            return min.toString() + " m " + sec.toString() + " s"
        }

    fun changeRange(mn : Float, mx : Float) {
        minDepth = mn
        maxDepth = mx
        // Clearing the recorded set means no address counts as affected until affectReange records
        // it again for the new range.
        sp.edit().remove(RANEG_KEY).commit()
        // Depths are sent as whole tenths of a centimetre, e.g. 4.5 becomes 45.
        Bus.getSharedBus(context).sendNewRange((mn*10f).toInt(), (mx*10f).toInt())
    }

    var isForeground : Boolean = true


    var isSaveSometing : Boolean = false
    var tmpInfo : CPR_Info? = null

    fun isAffected(m : String) : Boolean {
        sp.getStringSet(RANEG_KEY, null)?.let {
            return it.contains(m)
        }
        return false
    }

    // Remembers the device address as one that already received the current range
    fun affectReange(mac : String?) {
        mac?.let {
            val editor: SharedPreferences.Editor = sp.edit()
            val arr = sp.getStringSet(RANEG_KEY, emptyList<String>().toSet())

            if (!arr.contains(mac)) {
                // The set from getStringSet should not be modified in place, so a copy with the
                // address added is stored.
                val list : MutableList<String> = arr.map { it }.toMutableList()
                list.add(mac)
                editor.putStringSet(RANEG_KEY, list.toSet())
                editor.commit()
            }
        }
    }


    companion object {
        private val TAG = "SETTING"
        private val PROPER_DEPTH_MIN_KEY = "propmindepth"
        private val PROPER_DEPTH_MAX_KEY = "propmaxdepth"
        private val PROPER_BPM_KEY = "properbpm"
        private val EXAM_DURATION_KEY = "exduration"

        const val RANEG_KEY : String = "rangekey"

        private var setting: Setting? = null

        /**
         * Synchronized so concurrent first calls build only one instance; the first caller's
         * context is then kept for all later calls.
         */
        @Synchronized
        internal fun getSharedSetting(context: Context): Setting {
            if (setting == null) {
                setting = Setting(context)
            }
            return setting!!
        }
    }


}
