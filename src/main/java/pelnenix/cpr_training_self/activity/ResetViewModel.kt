/*
 * Holds the input state of a password-reset flow as BehaviorSubjects and turns it into a guidance
 * message. inputGuide recomputes whenever any of the four text subjects emits, and availStage,
 * read at that moment, decides which checks apply. An empty string means the current stage's input
 * passes. Changing availStage alone does not re-emit inputGuide.
 */
package pelnenix.cpr_training_self.activity

import android.content.Context

import pelnenix.cpr_training_self.R

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

internal class ResetViewModel(context: Context){
    val isLoading = BehaviorSubject.createDefault(false)
    val mails = BehaviorSubject.createDefault("")
    val names = BehaviorSubject.createDefault<String>("")
    val newPasswords = BehaviorSubject.createDefault("")
    val confirmNewPasswords = BehaviorSubject.createDefault("")
    val availStage = BehaviorSubject.createDefault(0)

    val inputGuide: Observable<String> = Observables.combineLatest(mails, names, newPasswords, confirmNewPasswords){ mail, name, newPassword, confirmNewPassword ->
        var guide = ""
        // Stage 2 checks the new password pair, and any other stage, including the default 0,
        // checks email and name. For example, stage 2 with "abc12" gives enter_newP, since its
        // length 5 is under 6.
        when(availStage.value){
            2 -> {
                guide = when {
                    newPassword.length < 6 -> context.getString(R.string.enter_newP)
                    newPassword != confirmNewPassword -> context.getString(R.string.wrong_pass)
                    else -> guide
                }
            }
            else -> {
                guide = when{
                    !mail.contains("@") || !mail.contains(".") -> context.getString(R.string.valid_email)
                    name.isEmpty() -> context.getString(R.string.enter_unm)
                    else -> guide
                }
            }
        }
        guide
    }
}
