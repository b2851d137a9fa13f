/*
 * Feeds the sign-up fields' text into SignUpViewModel subjects and mirrors its inputGuide and
 * isLoading streams onto the sign-up button, spinner and error label. A click builds an ETUser
 * from the fields, sets loading, and calls ETUser.signUp. On success the shared Bus keeps the
 * returned user and, one second later, the activity finishes with RESULT_OK. On failure the error
 * text is shown. Every subscription, including the delayed finish, goes into one
 * CompositeDisposable that onDestroy clears.
 */
package pelnenix.cpr_training_self.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Utz

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_signup.*

import java.util.concurrent.TimeUnit

class AuthSignUpActivity : FragmentActivity() {
    private lateinit var bus: Bus
    private var viewModel = SignUpViewModel(this)
    private val disposable by lazy { CompositeDisposable() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        bus = Bus.getSharedBus(this)

        RxTextView.textChanges(edtEmail).subscribe {
            viewModel.mails.onNext(it?.toString() ?: "")
        }.run { disposable.add(this) }

        RxTextView.textChanges(edtNm).subscribe {
            viewModel.names.onNext(it?.toString() ?: "")
        }.run { disposable.add(this) }

        RxTextView.textChanges(edtPw).subscribe {
            viewModel.passwords.onNext(it?.toString() ?: "")
        }.run { disposable.add(this) }

        // skip(1) drops the focus state RxBinding reports on subscribe, and take(1) keeps only the
        // next change, so the minimum is set only when that first change is a gain of focus.
        RxView.focusChanges(edtPw).skip(1).take(1).filter { it }.subscribe {
            edtPw.setMinCharacters(6)
        }.run { disposable.add(this) }


        viewModel.inputGuide.subscribe { info ->
            tvError.text = ""
            // An empty guide string means every input passes the view model's checks; any other
            // text keeps the button disabled and dimmed to half opacity.
            if (info == "") {
                btnSignUp.isEnabled = true
                btnSignUp.alpha = 1f
            } else {
                btnSignUp.isEnabled = false
                btnSignUp.alpha = 0.5f
            }
        }.run { disposable.add(this) }

        // The idle value replayed on subscribe is skipped, so the input rule above sets the button
        // on open.
        viewModel.isLoading.skip(1).subscribe {
            spinner.visibility = if (it) View.VISIBLE else View.GONE
            btnSignUp.isEnabled = !it
        }.run { disposable.add(this) }

        // Taps closer than 100 ms apart collapse into one, so finish runs once, after the taps
        // stop.
        RxView.clicks(left_icon).debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe { finish() }.run { disposable.add(this) }

        RxView.clicks(btnSignUp).subscribe {
            tvError.text = ""
            Utz.hideKeyBoard(this)
            val user = ETUser().apply {
                name = edtNm.text.toString()
                mail = edtEmail.text.toString()
                password = edtPw.text.toString()
            }
            // Loading is raised before the request so the button is disabled while it runs, which
            // blocks a second submit.
            viewModel.isLoading.onNext(true)
            ETUser.signUp(user, applicationContext, object : ResAsyncCallback<ETUser> {
                override fun OK(result: ETUser) {
                    viewModel.isLoading.onNext(false)
                    bus.user = result
                    Toast.makeText(this@AuthSignUpActivity, getString(R.string.signup), Toast.LENGTH_SHORT).show()
                    // The one-second delay leaves the toast visible before the activity closes.
                    // Because the timer is in the disposable, destroying the activity first
                    // cancels the delayed finish.
                    Observable.timer(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
                        val intent = Intent()
                        intent.putExtra("to", AuthPageNumber.Verifi.v)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }.run { disposable.add(this) }
                }

                override fun Fail(errStr: String) {
                    viewModel.isLoading.onNext(false)
                    tvError.text = errStr
                }

            })
        }.run { disposable.add(this) }
    }

    override fun onDestroy() {
        // Clearing here detaches every stream before the views go away.
        disposable.clear()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SIGNUP_ACTIVITY"
    }
}
