/*
 * Stores one timestamped sample of a compression session, carrying a count flag, a depth or a BPM
 * value. preparePath turns a list of samples into Android Path objects for a chart spanning two
 * minutes. Equality and hashing use only timeRef, so samples with the same time collapse in hashed
 * sets whatever their values.
 */
package pelnenix.cpr_training_self.data

import android.graphics.Path
import android.util.Log
import pelnenix.cpr_training_self.utils.Utz

data class CPR_Data_Row(var startTime: Long) {
    constructor(st: Long, t: Long): this(st) {
        timeRef = t
    }
    constructor(st: Long, t: Long, c: Int): this(st) {
        timeRef = t
        countFlag = c
    }
    constructor(st: Long, t: Long, d: Float): this(st) {
        timeRef = t
        depthAt = d
    }
    constructor(st: Long, t: Long, b: Double): this(st) {
        timeRef = t
        bpmAt = b.toFloat()
    }

    /**
     * Each value field defaults to -1, meaning unset; preparePath filters on these.
     */
    var timeRef: Long = 0
    var countFlag: Int = -1
    var depthAt: Float = -1f
    var bpmAt: Float = -1f

    override fun equals(other: Any?): Boolean {
        if(other === this) return true
        else if(other != null) {
            if(other is CPR_Data_Row) {
                return other.timeRef == timeRef
            }
            else if(other is Long) return other == timeRef
        }

        return false
    }
    override fun hashCode(): Int {
        return timeRef.hashCode()
    }

    companion object {
        public const val MAX_BPM_SCALE: Float = 200f // width axis represent 2 minute, bpm max is 200.
        public const val MAX_DEPTH_SCALE: Float = 7f // depth max is 7.
        fun preparePath(rows: List<CPR_Data_Row>?, width: Float):  PathPacket? {
            var ds: ArrayList<Path>? = null
            var b: Path? = null
            val height: Float = Utz.dp2px(172).toFloat()
            var packet: PathPacket? = null
            if(rows != null && rows.isNotEmpty()) {
                // The origin is the startTime of the row with the smallest timeRef.
                val start: Long = rows.sortedBy { it.timeRef }.first().startTime
                rows.filter { it.countFlag >= 1 } .map { Pair(it.timeRef, it.depthAt) }.sortedBy { it.first } .let {
                    for((time, depth) in it) {
                        // With width 1000 and a sample 30000 ms after start, x = 30000/120000 ×
                        // 1000 = 250.
                        val x: Float = (time - start)/(2*60*1000f) * width // 2 minute represent width
                        // A depth of 3.5 gives y = height − 0.5 × height, half the chart height.
                        val y: Float = height - (depth/MAX_DEPTH_SCALE) * height//point el
                        val path: Path = Path()
                        // Each counted compression becomes its own vertical bar from the baseline
                        // up to its depth.
                        path.moveTo(x, height);            path.lineTo(x, y); path.close() //v line
                        if(ds == null) ds = ArrayList()
                        ds!!.add(path)
                    }
                }
                rows.filter { it.bpmAt > 0 } .map { Pair(it.timeRef, it.bpmAt) } .sortedBy{ it.first } .let {
                    for((time, bpm) in it) {
                        val x: Float = (time - start)/(2*60*1000f) * width // 2 minute represent width
                        // BPM 100 on the 200 scale lands at half height; points are joined into
                        // one polyline starting at the earliest.
                        val y: Float = height - (bpm/MAX_BPM_SCALE) * height//point el
                        if(b == null) { b = Path(); b!!.moveTo(x, y) }
                        else b!!.lineTo(x, y)
                    }
                }
                // The packet stays null for null or empty rows, or when no row has a count or BPM.
                if(!(ds == null && b == null)) packet = PathPacket(ds, b)
            }
            Log.e("path", "path ds: ${ds?.size}, and path b: ${b}")

            return packet
        }
    }
}
