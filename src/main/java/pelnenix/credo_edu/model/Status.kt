/*
 * Models the device link and training-session state as ordered numeric codes. Predicates group the
 * states, toCMD and toString turn a state into a command or a localized label, and the two build
 * factories create a state from a raw integer or from the BLE layer's status.
 */
package pelnenix.credo_edu.model

import android.content.Context
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.ble.Status as BleStatus

/**
 * v must rise in declaration order, because inPerform compares codes numerically.
 */
enum class Status(val v: Int) {
    disconnect(0),
    pending(1),
    connected(2),
    ready(3),
    sending(4),
    practice(5),
    evaluation(6);

    fun inActionMode(): Boolean {
        return this == ready || this == practice || this == evaluation
    }

    /**
     * Only pending and sending give false, since these are transitional link states.
     */
    fun isUploadMeaningFull(): Boolean {
        return this != pending && this != sending //업로드 수락이 가능한 상태
    }

    /**
     * Threshold check: practice(5) and evaluation(6) give true, and ready(3) gives false.
     */
    fun inPerform(): Boolean { //연습도중
        return this.v >= practice.v
    }

    /**
     * Only the three action states have a command, and every other state yields null.
     */
    fun toCMD(): CMD? {
        return when(this) {
            ready -> CMD.ready
            practice -> CMD.practice
            evaluation -> CMD.evaluationStart
            else -> null
        }
    }

    /**
     * States other than the three action states all share the preparing label.
     */
    fun toString(context: Context): String {
        return when(this) {
            ready -> context.getString(R.string.ready)
            practice -> context.getString(R.string.practice)
            evaluation -> context.getString(R.string.evaluation)
            else -> context.getString(R.string.preparing)
        }
    }


    companion object {
        /**
         * Inverse of v, so any integer outside 0 to 6 returns null.
         */
        fun build(sInt: Int): Status? {
            return when (sInt) {
                0 -> disconnect
                1 -> pending
                2 -> connected
                3 -> ready
                4 -> sending
                5 -> practice
                6 -> evaluation
                else -> null
            }
        }

        /**
         * Maps each BLE status listed here one-to-one, renaming it to the matching local state.
         */
        fun build(st: BleStatus): Status? {
            return when (st) {
                BleStatus.DISCONNECTED -> disconnect
                BleStatus.CONNECTION_PEDNDING -> pending
                BleStatus.CONNECTED -> connected
                BleStatus.SENDING -> sending
                BleStatus.UNDER_READY -> ready
                BleStatus.PRACTICING -> practice
                BleStatus.EVALUATING -> evaluation
            }
        }
    }
}
