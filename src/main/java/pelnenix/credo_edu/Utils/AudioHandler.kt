/*
 * Records microphone audio into a cache file and plays byte arrays through MediaPlayer, reporting
 * each event to the AudioCallback. startRecord checks the permission and the isRecording flag,
 * builds a fresh MediaRecorder and arms a SingleScheduler whose block calls stopRecord, which
 * cancels the scheduler and reports end. playSound first calls stopPlay, passes the bytes as a
 * base64 data URI, and attaches a Visualizer to the player's session. The Visualizer's waveform
 * bytes travel through an Rx subject to the main thread and become a 0..1 level sent through
 * power. The companion's play is a separate static player with no callbacks or visualizer.
 */
package pelnenix.credo_edu.Utils

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.Visualizer
import android.util.Base64
import pelnenix.cpr_training_self.utils.PermissionManager
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.SingleScheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.util.concurrent.TimeUnit

class AudioHandler(private val context: Context, private val audioCallback: AudioCallback) {
    private var currentPlayer: MediaPlayer? = null
    private var audioByteDisposeBag: CompositeDisposable? = null

    private var outPut: Visualizer? = null
    private var recorder: MediaRecorder? = null
    private var isRecording = false
    /**
     * Block the scheduler runs when the recording limit passes: it logs and ends the recording.
     */
    private var timer = SingleScheduler{
        Print.e(TAG, "timer end -> over 5 seconds..")
        stopRecord()
    }

    fun startRecord() {
        if(!PermissionManager.hasPermission(context, Manifest.permission.RECORD_AUDIO) ) {
            audioCallback.noPermission()
            return
        }
        if (isRecording) {
            audioCallback.occupied()
            return
        }
        val f = File(context.cacheDir, RECORD_DEST_FILE)
        try {
            f.deleteOnExit()
        } catch (e: Exception) {
        }
        try {
            // A recorder left from an earlier attempt is stopped and released before a new one is
            // built.
            if (this.recorder != null) {
                recorder?.stop()
                recorder?.release()
            }
            this.recorder = null
            val recorder = MediaRecorder()
            // MediaRecorder needs the source before the output format, and the format before the
            // file, encoder and prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            recorder.setOutputFile(f.absolutePath)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            // If prepare or start throws, isRecording stays false but the recorder is still
            // stored, so the stopRecord call below releases it.
            try {
                recorder.prepare()
                recorder.start()
                isRecording = true
            } catch (e: Exception) {
            }
            this.recorder = recorder
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (isRecording) {
            audioCallback.start(f)
            // Passes 5000 ms to the scheduler, after which its block stops the recording.
            timer.wait(1000*5)
        } else {
            stopRecord()
        }
    }

    /**
     * Also reached on the failure path of startRecord, so end is reported even when nothing was
     * recorded.
     */
    fun stopRecord() {
        timer.stopTimer()
        isRecording = false
        // A recorder whose prepare or start failed throws on stop; it is still released.
        try {
            recorder?.stop()
        } catch (e: Exception) {
        }
        recorder?.release()
        this.recorder = null
        this.audioCallback.end()
    }

    fun playSound(bytes: ByteArray) {
        // stopPlay reports power 0 and playingEnd before the new playback begins.
        stopPlay()
        try {
            // The bytes reach MediaPlayer as a base64 data URI labelled audio/mp3, so no file is
            // written.
            val tmp = "data:audio/mp3;base64," + Base64.encodeToString(bytes, Base64.DEFAULT)
            this.currentPlayer = MediaPlayer()
            val player = this.currentPlayer!!
            player.setDataSource(tmp)
            // The previous Visualizer is disabled and released before a new one binds to this
            // player's audio session.
            outPut?.setEnabled(false)
            outPut?.release()
            this.outPut = null
            this.outPut = Visualizer(player.audioSessionId)
            val outPut = this.outPut!!
            outPut.captureSize = Visualizer.getCaptureSizeRange()[0]
            // The subject carries waveform bytes from the Visualizer callback into Rx; its initial
            // value is an empty array.
            val bytesPublisher: BehaviorSubject<ByteArray> = BehaviorSubject.createDefault(ByteArray(0))
            // Disposing the old bag ends the level stream of any earlier playback.
            audioByteDisposeBag?.dispose()
            audioByteDisposeBag = CompositeDisposable()
            // With a count of 1, each captured array is emitted at once as a one-item list on the
            // main thread; 100 ms windows with no capture emit empty lists, and firstOrNull turns
            // these into null.
            val d = bytesPublisher
                    .buffer(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread(), 1)
                    .subscribe {
                        val raw = it.firstOrNull()
                        if (raw != null) {
                            // An empty array, such as the subject's initial value, makes reduce
                            // throw and is skipped by the catch; an array of all 0x80 bytes gives
                            // 128 / 256 = 0.5.
                            try {
                                // average unsigned waveform sample, scaled to 0..1
                                val dbValue = (raw.map { it.toInt().and(0xff) * 1f }.reduce { acc, i ->  acc + i  }  / raw.size) / 256f
                                audioCallback.power(dbValue)
                            } catch (e: Exception) {
                            }
                        }
                    }
            // prepareAsync below returns at once; playback starts only in this listener.
            player.setOnPreparedListener {
                this.currentPlayer!!.start()
            }
            this.audioByteDisposeBag!!.add(d)
            // Captures at the highest rate the device allows, waveform only (true) and no FFT
            // (false).
            outPut.setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                                visualizer: Visualizer?, bytes: ByteArray?,
                                samplingRate: Int,
                        ) {
                            if (bytes != null) {
                                bytesPublisher.onNext(bytes)
                            }
                        }

                        override fun onFftDataCapture(
                                visualizer: Visualizer?, bytes: ByteArray?,
                                samplingRate: Int,
                        ) {
                        }
                    }, Visualizer.getMaxCaptureRate() , true, false
            )
            outPut.setEnabled(true)
            player.prepareAsync()

            player.setOnCompletionListener {
                this.outPut!!.setEnabled(false)
                this.currentPlayer?.release()
                audioCallback.playingEnd()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * stop is wrapped because MediaPlayer throws when stopped in a state that does not allow it;
     * clearing the prepared listener keeps a pending prepareAsync from starting playback. power 0
     * and playingEnd are reported even when nothing was playing.
     */
    fun stopPlay() {
        try {
            this.currentPlayer?.stop()
        } catch (e: Exception) {
        }
        this.currentPlayer?.setOnPreparedListener(null)
        this.currentPlayer?.release()
        this.currentPlayer = null
        this.outPut?.setEnabled(false)
        this.outPut?.release()
        this.outPut = null
        audioCallback.power(0f)
        audioCallback.playingEnd()
    }

    companion object {
        private const val TAG = "AUDIO_HANDLER"
        private const val RECORD_DEST_FILE = "tmprecord.m4a"
        /**
         * One player shared by every AudioHandler instance, used only by play.
         */
        private var player: MediaPlayer? = null

        /**
         * prepare runs synchronously on the caller's thread; on completion the shared player is
         * released and cleared.
         */
        fun play(bytes: ByteArray) {
            player?.stop()
            player?.release()
            try {
                val tmp = "data:audio/mp3;base64," + Base64.encodeToString(bytes, Base64.DEFAULT)
                player = MediaPlayer()
                val player = player!!
                player.setDataSource(tmp)
                player.prepare()
                player.start()
                player.setOnCompletionListener {
                    AudioHandler.player?.release()
                    AudioHandler.player = null
                }
            } catch (e: Exception) {
            }
        }
    }
}
