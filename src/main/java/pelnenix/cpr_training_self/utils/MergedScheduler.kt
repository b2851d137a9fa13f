package pelnenix.cpr_training_self.utils

import android.os.Handler

/**
 * @param expiredCallback: Returns TAG of expired event.
 *
 * How to use:
 * - must be created on a thread with a Looper (e.g. the main thread),
 *      the callbacks run on that thread
 * - 1. append new event
 * - 2. if the event expired, will callback from expiredCallback
 * */

data class MergedScheduler(private val expiredCallback: (String) -> Unit) {

    companion object {
        private const val TAG = "MERGE_SCHEDULER"
        const val KEY_RSSI = "key_rssi"
        const val KEY_BATT = "key_batt"
        const val KEY_BPM = "key_bpm"
        const val KEY_BEEP = "key_beep"

        const val INT_RSSI = 5000L
        const val INT_BATT = 30000L
        const val INT_BPM = 500L
    }

    private val mainHandler = Handler()
    private var delayPool = mutableListOf<TagLong>()

    /**
     * Fires for the head of the pool only, which after sorting is the earliest-due key. It is
     * rescheduled one interval later before the callback, e.g. with l = 500 firing at t, it is
     * next due at t + 500.
     */
    private val runnable : Runnable = object : Runnable {
        override fun run() {
            if (delayPool.size > 0) {
                val expired = System.currentTimeMillis() + delayPool[0].l
                delayPool[0].rtc_expire = expired
                expiredCallback(delayPool[0].k)
            }
            roll()
        }
    }

    fun remove(k: String){
        // Cancels the pending post first, so roll() leaves only one post of runnable queued.
        stop()
        delayPool = delayPool.filter { t -> t.k != k}.toMutableList()
        roll()
    }

    fun append(k: String, l: Long){
        stop()
        // Drops any entry with the same key, so each key appears at most once and re-appending
        // replaces its interval.
        delayPool = delayPool.filter { t -> t.k != k}.toMutableList()
        delayPool.add(TagLong(k, l))
        roll()
    }

    fun stop(){
        mainHandler.removeCallbacks(runnable)
    }

    fun clear() {
        stop()
        delayPool.clear()
    }

    private fun roll(){
        if (delayPool.size > 1) {
            // Keeps the earliest rtc_expire at index 0, the only entry run() and roll() read.
            delayPool.sortBy { t -> t.rtc_expire }
        }
        if (delayPool.size > 0) {
            val next = delayPool[0].rtc_expire
            val now = System.currentTimeMillis()
            // Clamps an overdue time to 0, so a late event runs at once.
            val delay = Math.max(0L,((next-now)))
            mainHandler.postDelayed(runnable, delay)
        }
    }
}
