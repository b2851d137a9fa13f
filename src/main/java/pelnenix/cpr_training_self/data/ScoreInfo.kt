/*
 * Holds one user's CPR training results: ratio and average metrics, optional before and after
 * scores, and a measured score that getScore fills in as a truncated percentage.
 */
package pelnenix.cpr_training_self.data

/**
 * Training Score details
 */
data class ScoreInfo (internal var uName:String?){
    internal var ratio_count: Float = 0.0f
    internal var ratio_angle: Float = 0.0f
    internal var ratio_bpm: Float = 0.0f
    internal var ratio_depth: Float = 0.0f

    internal var aver_bpm: Float = 0.0f
    internal var aver_depth: Float = 0.0f

    internal var after_ex_score: Int? = null
    internal var before_ex_score: Int? = null
    internal var measured_ex_score: Int = 0

    /**
     * Copied once at construction, so it starts at 0 and does not follow later getScore calls.
     */
    internal var final_ex_score: Int = measured_ex_score

    internal fun getScore(proper:Int, total:Int): Int{
        if (total ==0) measured_ex_score = 0
        // Truncates toward zero: proper 7 of total 9 gives 700/9 = 77.7, stored as 77.
        measured_ex_score = (100.0f * proper / total).toInt()
        return measured_ex_score
    }
}
