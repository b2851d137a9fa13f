/*
 * Holds one training record keyed by renm and startTime; a record whose renm is "null" acts as the
 * empty marker, and nullInstance builds a fresh one on each access.
 */
package pelnenix.cpr_training_self.data

import pelnenix.cpr_training_self.utils.Utz

data class CPR_Info(var renm : String, var startTime : Long) {

    lateinit var unm : String
    lateinit var bnm : String
    lateinit var bmac : String

    /**
     * Computed once at construction, so a later change to startTime does not update it.
     */
    var ymd : String = Utz.toYMD( startTime )
    var endTime : Long = 0

    var isSelected = false

    var totalCount : Int = 0
    var properCount : Int = 0

    var ratio_count = 0f
    var a_ex : Int? = null
    var aver_depth = 0f
    var ratio_depth = 0f
    var aver_bpm = 0f
    var ratio_bpm = 0f
    var ratio_angle = 0f
    var b_ex : Int? = null
    var m_ex : Int = 0
    var f_ex : Int = m_ex



    companion object {
        val nullInstance : CPR_Info
            get() = CPR_Info("null", 0)
    }

    fun isNull() = renm == "null"

}
