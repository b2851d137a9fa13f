/*
 * Sign-in screen that streams the email and password fields into SignInViewModel, and lets its
 * inputGuideTxt and isLoading streams gate the login button, spinner and links. A debounced login
 * tap builds an ETUser and calls signIn. Success stores the user in the shared Bus and, one second
 * later, either returns RESULT_OK when opened through startAuthIn or opens the next screen. Child
 * screens route back through onActivityResult, and every subscription is held in disposable until
 * onDestroy.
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
import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Utz

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_signin.*

import java.util.concurrent.TimeUnit

class AuthSignInActivity : FragmentActivity() {

    companion object {
        /**
         * startAuthIn passes this as the request code, so the launching activity can tell this
         * screen's result apart.
         */
        const val REQ_CODE = 124
        private const val TAG = "AUTH_SIGNIN_ACTIVITY"

        /**
         * The true ext0 flag becomes isFromMain, so on success this screen returns RESULT_OK to
         * its caller instead of opening the next screen itself.
         */
        fun startAuthIn(activity: Activity) {
            val intent = Intent(activity, AuthSignInActivity::class.java)
            intent.putExtra(Extra.ext0.str, true)
            activity.startActivityForResult(intent, REQ_CODE)
        }
    }

    val disposable: CompositeDisposable by lazy { CompositeDisposable() }

    private var isFromMain: Boolean = false
    private lateinit var bus: Bus

    private var viewModel: SignInViewModel = SignInViewModel(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // This must be set before any sign-in callback or timer runs, because both read bus.user
        // and a lateinit read before assignment throws.
        bus = Bus.getSharedBus(this)
        this.intent?.run {
            isFromMain = this.getBooleanExtra(Extra.ext0.str, false)
        }

        // focusChanges first replays the current focus, which skip drops. take keeps only the next
        // change, and filter passes it only when the field gains focus, so 6 reaches
        // setMinCharacters at most once.
        disposable.add(RxView.focusChanges(this.edtPwInput)
                .skip(1L).take(1)
                .filter { v -> v }
                .subscribe {
                    edtPwInput.setMinCharacters(6)
                })


        // textChanges emits the current text on subscribe, so the view model gets both fields'
        // starting contents at once, with null mapped to "".
        disposable.add(RxTextView.textChanges(this.edtEamilInput).subscribe { chars ->
            viewModel.emails.onNext(chars?.toString() ?: "")
        })
        disposable.add(RxTextView.textChanges(this.edtPwInput).subscribe { charseq ->
            viewModel.passwords.onNext(charseq?.toString() ?: "")
        })

        // An empty guide string enables the button at full opacity; any other string dims it to
        // 0.5 and disables it. Every emission also clears the last sign-in error.
        disposable.add(viewModel.inputGuideTxt
                .subscribe {
                    tvErrorin.text = ""
                    if (it == "") {
                        btnLogin.alpha = 1.0f
                        btnLogin.isEnabled = true
                    } else {
                        btnLogin.alpha = 0.5f
                        btnLogin.isEnabled = false
                    }
                })

        // While loading, login and both navigation links are disabled to block new requests and
        // screen changes. The idle value replayed on subscribe is skipped, so the input rule above
        // sets the button on open.
        disposable.add(viewModel.isLoading.skip(1)
                .subscribe { load ->
                    this@AuthSignInActivity.spinnerin.visibility = if (load) View.VISIBLE else View.GONE
                    // When loading ends, this enables login whatever inputGuideTxt last decided;
                    // the guide rule applies again only on its next emission.
                    btnLogin.isEnabled = load.not()
                    tvResetPw.isEnabled = load.not()
                    tvSignup.isEnabled = load.not()
                })

        // Taps are debounced for 500 ms on the main thread, so a quick burst gives one sign-in
        // attempt, made 500 ms after the last tap, and the handler can touch views.
        disposable.add(RxView.clicks(this.btnLogin)
                .debounce(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    tvErrorin.text = ""
                    Utz.hideKeyBoard(this@AuthSignInActivity)
                    val email = edtEamilInput.text.toString()
                    val password = edtPwInput.text.toString()

                    val user = ETUser().apply {
                        this.password = password
                        this.mail = email
                    }

                    viewModel.isLoading.onNext(true)
                    user.signIn(this@AuthSignInActivity, object : ResAsyncCallback<ETUser> {
                        override fun OK(result: ETUser) {
                            viewModel.isLoading.onNext(false)
                            bus.user = result

                            Toast.makeText(this@AuthSignInActivity, getString(R.string.signin), Toast.LENGTH_SHORT).show()
                            // Navigation waits 1000 ms. Because the timer is in disposable,
                            // destroying the activity within that second cancels it and no screen
                            // opens.
                            val timerDisposable = Observable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
                                if (isFromMain) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                    return@subscribe
                                }

                                val intent = Intent(this@AuthSignInActivity, if (bus.user.isVerified) MainActivity::class.java else AuthVerifActivity::class.java)
                                startActivity(intent)
                                finish()
                            }
                            disposable.add(timerDisposable)
                        }

                        // Clearing loading re-enables the controls, and the error text stays until
                        // the next guide emission or login tap.
                        override fun Fail(errStr: String) {
                            viewModel.isLoading.onNext(false)
                            tvErrorin.text = errStr
                        }
                    })
                })



        // Both links debounce taps for 300 ms and pass their AuthPageNumber code as the request
        // code. onActivityResult ignores that code and reads only the returned extra.
        disposable.add(RxView.clicks(this.tvResetPw).debounce(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    Utz.hideKeyBoard(this)
                    val intent = Intent(this, AuthResetActivity::class.java)
                    startActivityForResult(intent, AuthPageNumber.ResetPw.v)
                })

        disposable.add(RxView.clicks(this.tvSignup).debounce(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    Utz.hideKeyBoard(this)
                    val intent = Intent(this, AuthSignUpActivity::class.java)
                    startActivityForResult(intent, AuthPageNumber.SignUp.v)
                })

        disposable.add(RxView.clicks(this.tvTerms).subscribe {
            Utz.openWeb(this, "http://www.vendor.example")
        })
    }

    /**
     * Only a RESULT_OK with data routes onward, and the request code is not checked. The child's
     * "to" extra picks the target: 3 opens AuthVerifActivity and 4 opens MainActivity. A missing
     * extra (-1) or any other number does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {

            val i = data.getIntExtra("to", -1)
            val nextIntent: Intent? = when (i) {
                AuthPageNumber.Verifi.v -> Intent(this, AuthVerifActivity::class.java)
                AuthPageNumber.Main.v -> Intent(this, MainActivity::class.java)
                else -> null
            }

            nextIntent?.run {
                // When started through startAuthIn, the chosen screen is not opened; the caller
                // gets RESULT_OK instead.
                if (isFromMain) {
                    setResult(Activity.RESULT_OK)
                    finish()
                    return
                }
                startActivity(this)
                finish()
            }
        }
    }

    override fun onDestroy() {
        // clear disposes every subscription, including a pending navigation timer, before the
        // superclass teardown runs.
        disposable.clear()
        super.onDestroy()
    }
}
