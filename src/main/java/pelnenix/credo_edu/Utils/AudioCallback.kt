/*
 * Interface that gives every AudioInterface callback an empty default body, so implementers
 * override only the events they need.
 */
package pelnenix.credo_edu.Utils

import java.io.File

interface AudioCallback: AudioInterface {
    override fun start(file: File) {}
    override fun end() {}
    override fun playingEnd() {}
    override fun playStarted() {}
    override fun power(scale: Float) {}
    override fun occupied() {}
    override fun noPermission() {}
}
