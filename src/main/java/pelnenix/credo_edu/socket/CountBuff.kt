/*
 * Mutable counter pair, proper and total, that UploadBuff resets to zeros.
 */
package pelnenix.credo_edu.socket

data class CountBuff(var proper : Int, var total : Int)
