package pelnenix.cpr_training_self.fragment

/**
 * information items is child of InfoAdaptor list
 */
internal data class InfoItem(val k: String, val m: String, val link: String?)
