/*
 * Pairs a key with a duration and an expiry time fixed at construction; equals compares only the
 * key.
 */
package pelnenix.cpr_training_self.utils

data class TagLong(val k : String, val l : Long) {
    var rtc_expire : Long = System.currentTimeMillis() + l
    override fun equals(other: Any?): Boolean {
        if(other === this){
            return true
        }
        if(other is TagLong){
            return other.k == this.k
        }
        return false
    }

    override fun toString(): String {
        return "TagLong(k=$k, l=$l)"
    }
}
