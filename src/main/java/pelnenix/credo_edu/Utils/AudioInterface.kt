/*
 * Events an audio handler reports: recording start and end, playback end, level, busy, missing
 * permission.
 */
package pelnenix.credo_edu.Utils

import java.io.File

interface AudioInterface {
    fun start(file: File)
    fun end()
    fun playingEnd()
    fun playStarted()
    fun power(scale: Float)
    fun occupied()
    fun noPermission()
}
