/*
 * Validates sign-in input: text pushed into emails and passwords is combined into a guide message
 * that is empty once both pass. The empty seeds make combineLatest emit at once.
 */
package pelnenix.cpr_training_self.activity

import android.content.Context

import pelnenix.cpr_training_self.R

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

internal class SignInViewModel(context: Context) {
    val isLoading: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val emails: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val passwords: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    // Guide text for the current input; empty when the input is valid
    val inputGuideTxt: Observable<String> = Observable.combineLatest(emails, passwords, BiFunction<String, String, String> { mail, pass ->
        when {
            // Checked first, so a bad email and a bad password together show only the email
            // message; "a@b" fails for lack of a dot.
            !mail.contains("@") || !mail.contains(".") -> context.getString(R.string.valid_email)
            pass.length < 6 -> context.getString(R.string.enter_pw_6)
            else -> ""
        }
    })
}
