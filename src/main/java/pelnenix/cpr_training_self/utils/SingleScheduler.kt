/*
 * Runs a callback once after a delay, with at most one run pending: wait and stopTimer each cancel
 * the earlier post first. counter counts the runs that actually fired.
 */
package pelnenix.cpr_training_self.utils

import android.os.Handler

class SingleScheduler(private var callback : () -> Unit) {

    private var handler : Handler? = null

    private val runnable = Runnable {
        counter++
        callback()
    }

    internal var counter : Int = 0

    internal fun wait(interval: Long){
        schedule(true, interval)
    }

    internal fun stopTimer(){
        schedule(false, 0)
    }

    // Cancels any pending run and, if requested, posts a new one after intv ms
    private fun schedule(run : Boolean, intv : Long){
        handler?.let {
            it.removeCallbacks(runnable)
            handler = null
        }

        if(run) {
            // Handler() uses the calling thread's Looper, so wait must run on a thread that has
            // one.
            handler = Handler()
            handler!!.postDelayed(runnable, intv)
        }
    }

    companion object {
        private val TAG : String = "SingleScheduler"
    }


}
