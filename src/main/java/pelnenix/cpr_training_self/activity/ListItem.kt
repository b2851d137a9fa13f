package pelnenix.cpr_training_self.activity

/**
 * title, link and explanation fill the tlt, link and explain views of a row.
 */
internal data class ListItem(val title : String, val link : String, val explanation : String)
