/*
 * Something that converts to a decibel value, or null when it has none.
 */
package pelnenix.cpr_training_self.ble

interface dBable
{
    fun todB(): Double?
}
