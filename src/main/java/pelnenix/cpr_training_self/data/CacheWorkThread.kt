/*
 * Runs posted tasks one at a time on this background looper thread, through a handler that is
 * created once the looper is ready.
 */
package pelnenix.cpr_training_self.data

import android.os.Handler
import android.os.HandlerThread

class CacheWorkThread(threadName: String) : HandlerThread(threadName) {

    private lateinit var workHandler: Handler
    override fun onLooperPrepared() {
        super.onLooperPrepared()
        workHandler = Handler(looper)
    }

    /**
     * Call this only after start() has let onLooperPrepared run; until then the lateinit handler
     * is unset and access throws.
     */
    fun postTask(task: Runnable) {
        workHandler.post(task)
    }
}
