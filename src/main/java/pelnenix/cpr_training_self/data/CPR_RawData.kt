/*
 * Collects one CPR session's samples and turns them into a ScoreInfo. appendPeak records
 * compressions, appendSmoothingAngle records hand angles, bpmAtTime is polled to update the rate
 * and report when the exercise time is used up, and calculateScore closes the session. A null
 * endTime means the session is open; once calculateScore sets it, both append methods return null.
 * peakTimes links them: angles are kept for scoring only within 1500 ms of the last peak, and
 * bpmAtTime clears peakTimes after such a gap.
 */
package pelnenix.cpr_training_self.data

import android.content.Context
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.Utz
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CPR_RawData(c : Context) {

    private val stt  = Setting.getSharedSetting(c)

    internal var startTime = System.currentTimeMillis()
    internal var endTime : Long? = null

    internal var depths : MutableMap<Long, Float> = LinkedHashMap()
    internal var counts : MutableMap<Long, Int> = LinkedHashMap()
    internal var bpms : MutableMap<Long, Float> = LinkedHashMap()
    internal var peakTimes : MutableList<Long> = ArrayList()

    internal var totalCount = 0
    internal var properCount = 0
    internal var currentBPM = 0f

    private val angleBuf : MutableList<Int> = ArrayList()
    private var isOutofWristRange = false

    private val movingAngleBuf : MutableList<Int> = ArrayList()

    internal var scores : ScoreInfo? = null

    data class AngleAndSection(val a: Int, val section: Int)

    /**
     * 角度 -90 ~ 90
     * @return null (不可附加角度或區段未改變), a valid angle (可附加), section => 當前在哪一區段
     */
    internal fun appendSmoothingAngle(refT : Long, angle : Int) : AngleAndSection? {
        if( endTime != null )
            return null
        var a = angle
        /**
         * Folds values of 90 and above into negatives, e.g. 120 becomes -30 and 90 becomes 0.
         */
        if( a >= 90 ) a = -1 * (a - 90)

        movingAngleBuf.add(a)

        /**
         * Both averages run before trimming, so they cover up to 11 values; for a buffer of 10,
         * 20, 30 the mean is 20 and smoothedWrist is (10 + 0 + 10) / 3, about 6.67.
         */
        val smoothedAngle = movingAngleBuf.sum().toFloat() / movingAngleBuf.size
        val smoothedWrist = (movingAngleBuf.first() + movingAngleBuf.drop(1).map { abs(it - smoothedAngle).toInt() }.sum()).toFloat() / movingAngleBuf.size

        while( movingAngleBuf.size > 10 ) movingAngleBuf.removeAt(0)

        isOutofWristRange = smoothedWrist >= 30

        /**
         * An angle counts toward the score only while a peak arrived less than 1500 ms earlier.
         */
        if( peakTimes.isNotEmpty() ) {
            if( refT - peakTimes.last() < 1500 )
                angleBuf.add(smoothedAngle.toInt())
        }

        /**
         * With VALID_ANGLE_MAX at 30, a mean of -35 gives -1, 40 gives 1 and 10 gives 0.
         */
        val section = when {
            smoothedAngle < -1 * VALID_ANGLE_MAX -> -1
            smoothedAngle > VALID_ANGLE_MAX      -> 1
            else -> 0
        }

        /**
         * Reports only section changes; since lastSection starts at -1, a first reading in section
         * -1 returns null.
         */
        if( lastSection == section ) return null
        lastSection = section
        return AngleAndSection( smoothedAngle.toInt(), section )
    }

    internal fun appendPeak(refT : Long, p : Float) : Float? {

        if (endTime != null) return null

        // Readings below 2 are not counted as compressions. peakTimes keeps only the last 6 peak
        // times.
        if( p >= 2f ) {
            totalCount += 1
            // 合理值為 2，異常值 1
            val isProperCount = p >= stt.minDepth && p <= stt.maxDepth
            counts[refT] = if( isProperCount ) {
                properCount += 1
                2
            } else 1

            depths[refT] = p

            peakTimes.add(refT)
            while(peakTimes.size > 6) peakTimes.removeAt(0)
            return p
        }

        return null
    }

    /**
     * While the session is open this measures up to Utz.truncateTime.
     */
    internal fun getCPRTIme() : Long = (endTime ?: Utz.truncateTime) - startTime

    fun getRemainExTime(t : Long) : Long = max(0, stt.ex_duration - t)

    private var lastSection : Int = -1

    /**
     * @return true if exercise is end
     */
    internal fun bpmAtTime(context: Context) : Boolean {
        // If peakTimes is empty, currentBPM keeps its previous value, which is 0 after a gap
        // cleared the list.
        val currentTime = Utz.truncateTime

        if( peakTimes.isNotEmpty() ) {

            val intervalTime = currentTime - peakTimes.last()

            currentBPM =
                    // 超過 1.5 秒沒有壓力值
                    if (intervalTime > 1500) {
                        peakTimes.clear()
                        0f

                    // 正常
                    } else {
                        // The rate is 60000 divided by the average milliseconds per compression
                        // over the whole session: 60 compressions in 30000 ms give 500 ms and 120
                        // bpm.
                        val duration = currentTime - startTime
                        if( totalCount > 1 && duration != 0L) {
                            60 * 1000f / (duration.toFloat() / totalCount)
                        } else 0f
                    }
        }

        // Caps the rate at twice bpmRef; every poll is stored in bpms, zeros included, and
        // calculateScore filters those out.
        if( currentBPM > stt.bpmRef * 2 ) currentBPM = stt.bpmRef * 2f

        bpms[currentTime] = currentBPM
        NotManager.sendNotification(context, NotKey.bpmChanged, currentBPM)
        return getRemainExTime(getCPRTIme()) <= 0
    }

    fun calculateScore(context: Context, user : ETUser) {
        // Setting endTime here makes later append calls return null.
        if( endTime == null )
            endTime = Utz.truncateTime

        scores = ScoreInfo(if( user.isIn() ) user.name else null)


        scores!!.ratio_count = if( totalCount == 0 ) 0f else properCount.toFloat() / totalCount

        val validDepths = depths.values.filter { it > 0 && it <= 70 }
        if( validDepths.isNotEmpty() )
            scores!!.aver_depth = validDepths.sum() / validDepths.size

        val depth_mid = (stt.minDepth + stt.maxDepth) / 2f
        // With depths 50 and 60 the midpoint is 55; an average of 50 gives (55 - 5) / 55, about
        // 0.91, then it is clamped to 0..1.
        scores!!.ratio_depth = ( depth_mid - abs(depth_mid - scores!!.aver_depth) ) / depth_mid
        scores!!.ratio_depth = min(max(0f, scores!!.ratio_depth), 1f)

        val validBpms = bpms.values.filter { it > 0 && it <= 220 }
        if( validBpms.isNotEmpty() )
            scores!!.aver_bpm = validBpms.sum() / validBpms.size

        // With bpmRef 110 and an average of 100 this gives 100 / 110, about 0.91.
        scores!!.ratio_bpm = (stt.bpmRef - abs(stt.bpmRef - scores!!.aver_bpm)).toFloat() / stt.bpmRef
        scores!!.ratio_bpm = min(1f, max(0f, scores!!.ratio_bpm))

        if( angleBuf.isNotEmpty() ) {
            Print.v(TAG, "angleBuf size: ${angleBuf.size}")
            // A mean angle of 18 gives (90 - 18) / 90 = 0.8; with no buffered angles ratio_angle
            // is left as ScoreInfo sets it.
            scores!!.ratio_angle = angleBuf.sum().toFloat() / angleBuf.size
            scores!!.ratio_angle = (90 - scores!!.ratio_angle) / 90f
            scores!!.ratio_angle = min(1f, max(0f, scores!!.ratio_angle))
        }

        val score = scores!!.getScore( properCount, totalCount )

        Print.w(TAG, "score created!!! count: ${scores?.ratio_count}, depth: ${scores?.ratio_depth}," +
                "angle: ${scores?.ratio_angle} and bpm: ${scores?.ratio_bpm}")

        NotManager.sendNotification(context, NotKey.scoreCreate, score)
    }

    companion object {

        private const val TAG = "RAW_DATA"

        private var VALID_ANGLE_MAX = 30

    }
}
