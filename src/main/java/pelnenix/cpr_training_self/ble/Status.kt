/*
 * Connection and mode states of a band, each with an integer code used in broadcasts. The codes
 * are ordered, and CPR_Band treats any code below SENDING as a connection state. from throws
 * NoSuchElementException for a code with no match, and toStringC returns the localized label.
 */
package pelnenix.cpr_training_self.ble

import android.content.Context

import pelnenix.cpr_training_self.R

enum class Status(val v: Int)
{
    DISCONNECTED(0),
    CONNECTION_PEDNDING(1),
    CONNECTED(2),
    SENDING(3),
    UNDER_READY(4),
    PRACTICING(5),
    EVALUATING(6) ;

    companion object{fun from(v: Int): Status { return Status.values().first { it.v == v} } }

    fun toStringC(context: Context): String
    {
        return when(this)
        {
            DISCONNECTED        -> context.getString(R.string.disconnected)
            CONNECTION_PEDNDING -> context.getString(R.string.connecting)
            CONNECTED           -> context.getString(R.string.connected)
            SENDING             -> context.getString(R.string.wait)
            UNDER_READY         -> context.getString(R.string.ready)
            PRACTICING          -> context.getString(R.string.practice)
            EVALUATING          -> context.getString(R.string.evaluation)
        }
    }
}
