/*
 * Integer codes for auth screens, used as request codes and "to" targets.
 */
package pelnenix.cpr_training_self.activity

enum class AuthPageNumber(val v: Int) {
    SiginIn(0),
    SignUp(1),
    ResetPw(2),
    Verifi(3),
    Main(4)
}
