package pelnenix.cpr_training_self.service

/**
 * An immutable pairing of a user id with its token, with data-class equality and copy.
 */
data class UserToken(
    val userId: String,
    val token: String) {
}
