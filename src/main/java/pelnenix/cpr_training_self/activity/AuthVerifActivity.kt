/*
 * Runs the screen where the user enters an emailed verification code. On creation it requests a
 * code on a background thread and shows the user's mail. It then wires Rx streams: edtCode text
 * feeds inputCode, which enables or disables btnVerify, and isLoading shows or hides the spinner.
 * Verifying calls bus.user.confirmCode. On success it either returns RESULT_OK to a caller that
 * used startVerifPageFromMain, or opens MainActivity after one second. Every subscription goes
 * into one CompositeDisposable, which is cleared in onDestroy.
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
import pelnenix.cpr_training_self.utils.Utz

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import kotlinx.android.synthetic.main.activity_verif.*

import java.util.concurrent.TimeUnit

class AuthVerifActivity: FragmentActivity() {
    companion object {
        const val REQ_CODE = 123
        private const val TAG = "VERIFY_CODE_ACTIVITY"

        /**
         * Starts the activity for a result with REQ_CODE and ext0 set to true. A confirmed code
         * then finishes with RESULT_OK instead of opening MainActivity, so the caller must check
         * REQ_CODE in its result handler.
         */
        fun startVerifPageFromMain(activity: Activity) {
            val intent = Intent(activity, AuthVerifActivity::class.java)
                .apply {
                    putExtra(Extra.ext0.str, true)
                }
            activity.startActivityForResult(intent, REQ_CODE)
        }
    }

    private lateinit var bus: Bus
    private var isFromMain = false
    private val disposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Holds the latest code text. It starts as "", so value is never null and the verify handler's
     * !! cannot throw.
     */
    private val inputCode: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    /**
     * Starts false, so the spinner is hidden until a resend or verify call begins.
     */
    private val isLoading: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verif)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bus = Bus.getSharedBus(this)
        // A missing intent or extra counts as not started from main.
        isFromMain = intent?.getBooleanExtra(Extra.ext0.str, false) ?: false
        // Runs off the main thread with no callback, so the first request's outcome is not shown
        // to the user.
        Thread(Runnable { bus.user.requestVerificationCode() })
            .start()
        tvAddress.text = bus.user.mail ?: "-- @ --"
        // BehaviorSubject replays "" at once, so btnVerify is disabled and faded before any
        // typing. Every text change also clears the error text.
        disposable.add(inputCode.subscribe {
            tvError.text = ""
            if (it.isEmpty()) {
                btnVerify.alpha = 0.5f
                btnVerify.isEnabled = false
            } else {
                btnVerify.alpha = 1f
                btnVerify.isEnabled = true
            }
        })
        // The 500 ms debounce emits only after taps stop for half a second. A burst of taps gives
        // one action, delayed by 500 ms.
        disposable.add(RxView.clicks(verifLaterBtn)
            .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                Utz.hideKeyBoard(this)

                val mIntent = Intent(this, MainActivity::class.java)
                startActivity(mIntent)
                finish()
            })
        // textChanges emits the current text on subscribe, so inputCode matches whatever edtCode
        // already holds.
        disposable.add(RxTextView.textChanges(edtCode)
            .subscribe {
                inputCode.onNext(it?.toString() ?: "")
            })
        disposable.add(isLoading
            .subscribe {
                spinner.visibility = if(it) View.VISIBLE else View.GONE
            })
        disposable.add(RxView.clicks(tvResend)
            .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                Utz.hideKeyBoard(this)
                isLoading.onNext(true)
                // The spinner stays on until either callback runs. A false result only shows the
                // send_fail toast and leaves tvError empty.
                bus.user.requestVerificationCode(object : ResAsyncCallback<Boolean> {
                    override fun OK(res: Boolean) {
                        isLoading.onNext(false)
                        Toast.makeText(this@AuthVerifActivity,
                            if(res) getString(R.string.new_code_sent) else getString(R.string.send_fail),
                            Toast.LENGTH_SHORT).show()
                    }

                    override fun Fail(errStr: String) {
                        isLoading.onNext(false)
                        tvError.text = errStr
                    }
                })
            })
        disposable.add(RxView.clicks(btnVerify)
            .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                Utz.hideKeyBoard(this)
                isLoading.onNext(true)
                val code = inputCode.value!!
                bus.user.confirmCode(code, this, object : ResAsyncCallback<Boolean> {
                    override fun OK(res: Boolean) {
                        isLoading.onNext(false)
                        Toast.makeText(this@AuthVerifActivity,
                            if(res) getString(R.string.code_confirm) else getString(R.string.incorrect_code),
                            Toast.LENGTH_SHORT).show()
                        // An incorrect code only shows a toast and leaves the user on this screen
                        // to retry.
                        if(res) {
                            if(this@AuthVerifActivity.isFromMain) {
                                this@AuthVerifActivity.setResult(RESULT_OK)
                                this@AuthVerifActivity.finish()
                            } else {
                                // The toast is visible while this 1000 ms timer runs. The timer is
                                // added to disposable, so destroying the activity first cancels
                                // the move to MainActivity.
                                val timerDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                    .subscribe {
                                        val intent = Intent(this@AuthVerifActivity, MainActivity::class.java)
                                        this@AuthVerifActivity.startActivity(intent)
                                        this@AuthVerifActivity.finish()
                                    }
                                disposable.add(timerDisposable)
                            }
                        }
                    }
                    override fun Fail(errStr: String) {
                        isLoading.onNext(false)
                        tvError.text = errStr
                    }
                })
            })
        tvError.text = ""
    }

    override fun onDestroy() {
        // Disposes every Rx subscription, including a pending navigation timer. The confirmCode
        // and resend callbacks are not part of it.
        disposable.clear()
        super.onDestroy()
    }
}
