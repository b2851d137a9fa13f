package pelnenix.cpr_training_self.activity

/**
 * n, l and e fill the tlt, link and explain views of a row.
 */
internal data class ListItem(val n : String, val l : String, val e : String)
