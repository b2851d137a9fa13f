/*
 * Numbers the kinds of upload event from 0 to 6, one per UploadBuff stream except isUpload, and
 * maps a received integer back.
 */
package pelnenix.credo_edu.socket

enum class UploadType(val v : Int) {
    count(0),
    angleSection(1),
    depth(2),
    bpm(3),
    modeChanged(4),
    score(5),
    reportUploaded(6),
    ;

    companion object {
        /**
         * Any integer outside 0 to 6 returns null.
         */
        fun build(v : Int) = when(v)
        {
            0 -> UploadType.count
            1 -> UploadType.angleSection
            2 -> UploadType.depth
            3 -> UploadType.bpm
            4 -> UploadType.modeChanged
            5 -> UploadType.score
            6 -> UploadType.reportUploaded
            else -> null
        }
    }
}
