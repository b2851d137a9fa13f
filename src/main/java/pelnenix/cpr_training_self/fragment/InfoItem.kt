package pelnenix.cpr_training_self.fragment

/**
 * information items is child of InfoAdaptor list
 */
internal data class InfoItem(val key: String, val value: String, val link: String?)
