/*
 * Log levels Print maps onto the matching android.util.Log methods.
 */
package pelnenix.cpr_training_self.utils

internal enum class PrintLevel{
    d, e, i, v, w
}
