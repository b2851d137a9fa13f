/*
 * Releases each MediaPlayer it is attached to once playback finishes.
 */
package pelnenix.cpr_training_self.service

import android.media.MediaPlayer

internal object BeepCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        mp.release()
    }
}
