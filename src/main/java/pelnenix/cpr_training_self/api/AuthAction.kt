/*
 * Maps each auth action to its path suffix, which starts with a slash.
 */
package pelnenix.cpr_training_self.api

enum class AuthAction(val str: String) {
    SignIn("/login"),
    SendCode("/sendcode"),
    Confirm("/confirmcode"),
    Reset("/resetpw"),
    Change("/changepw")
}
