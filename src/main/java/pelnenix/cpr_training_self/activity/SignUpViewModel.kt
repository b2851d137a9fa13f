/*
 * Validates sign-up input by combining the latest name, mail and password into one guide message
 * that is empty only when all three pass. The empty seeds make the first emission the email
 * message, since an empty mail has no "@".
 */
package pelnenix.cpr_training_self.activity

import android.content.Context

import pelnenix.cpr_training_self.R

import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.subjects.BehaviorSubject

internal class SignUpViewModel(context: Context) {
    val isLoading: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val names: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val mails: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val passwords: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    // Guide text for the current input; empty when the input is valid
    val inputGuide: Observable<String> = Observable.combineLatest(names, mails, passwords, Function3<String, String, String, String> { name, mail, pass ->
        when {
            !mail.contains("@") || !mail.contains(".") -> context.getString(R.string.valid_email)
            // Checked after the email, so a blank name is reported only once the mail holds both
            // "@" and ".".
            name.isEmpty() -> context.getString(R.string.enter_unm)
            pass.length < 6 -> context.getString(R.string.enter_pw_6)
            else -> ""
        }
    })
}
