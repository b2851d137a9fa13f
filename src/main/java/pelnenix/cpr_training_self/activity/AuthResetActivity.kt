/*
 * Runs a three-stage password reset screen. Stage 0 requests a reset with mail and name, stage 1
 * signs in with a typed code, and stage 2 sets a new password. Text fields push their contents
 * into ResetViewModel streams. The view model's inputGuide, isLoading and availStage streams then
 * switch button enablement and visibility, and the click handlers read availStage's current value
 * to decide what to do. The shared Bus user carries mail, name and the code between stages, and
 * every subscription goes into one CompositeDisposable that is cleared in onDestroy.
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
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Utz

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_reset.*

import java.util.concurrent.TimeUnit

class AuthResetActivity : FragmentActivity() {
    private lateinit var bus: Bus
    /**
     * Built while the activity object is constructed, before onCreate, so it is ready when the
     * subscriptions below attach.
     */
    private var viewModel: ResetViewModel = ResetViewModel(this)

    /**
     * Lazy, so it is created on the first add in onCreate.
     */
    private val disposable: CompositeDisposable by lazy {  CompositeDisposable() }

    companion object {
        private val TAG = "RESET_ACTIVITY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        bus = Bus.getSharedBus(this)
        // A null text becomes an empty string, so the view model subjects never receive null.
        RxTextView.textChanges(edtEamil).subscribe { s -> viewModel.mails.onNext( if (s != null)  s.toString() else "") }.let { disposable.add(it) }
        RxTextView.textChanges(edtName).subscribe { s -> viewModel.names.onNext( if (s != null) s.toString() else "") }.let { disposable.add(it) }
        RxTextView.textChanges(edtNewPw).subscribe { s ->
            viewModel.newPasswords.onNext(if (s != null) s.toString() else "")
        }.let { disposable.add(it) }
        RxTextView.textChanges(edtConfirmNewPw).subscribe { s -> viewModel.confirmNewPasswords.onNext( if (s != null) s.toString() else "") }.let { disposable.add(it) }

        // focusChanges emits the current focus state on subscribe, which skip(1) drops. take(1)
        // then keeps only the first real change, and filter acts only if that change is a focus
        // gain. If the field first loses focus, the limits are never applied.
        RxView.focusChanges(edtCode).skip(1).take(1).filter { it }.subscribe {
            edtCode.setMinCharacters(8)
            edtCode.setMaxCharacters(8)
        }.let { disposable.add(it) }

        RxView.focusChanges(edtNewPw).skip(1).take(1).filter { it }.subscribe {
            edtNewPw.setMinCharacters(6)
        }.let { disposable.add(it) }
        // Only in stage 1 does the code field gate btnReset: any non-empty code enables it, and an
        // empty one dims it.
        RxTextView.textChanges(edtCode).subscribe {
            if (viewModel.availStage.value == 1) {
                if (it.isNotEmpty()) { btnReset.alpha = 1F; btnReset.isEnabled = true }
                else { btnReset.alpha = 0.5F; btnReset.isEnabled = false }
            }
        }.let { disposable.add(it) }

        // inputGuide emitting an empty value enables the current stage's button; a non-empty value
        // dims it. Every emission also clears the previous server error.
        viewModel.inputGuide.subscribe {
            tvError2.text = ""
            if (it.isEmpty()) {
                if (viewModel.availStage.value == 0 || viewModel.availStage.value == 1) { btnReset.alpha = 1F; btnReset.isEnabled = true }
                else if (viewModel.availStage.value == 2) { btnChange.alpha = 1F; btnChange.isEnabled = true }
            } else {
                if (viewModel.availStage.value == 0 || viewModel.availStage.value == 1) { btnReset.alpha = 0.5F; btnReset.isEnabled = false }
                else if (viewModel.availStage.value == 2) { btnChange.alpha = 0.5F; btnChange.isEnabled = false }
            }
        }.let { disposable.add(it) }

        RxView.clicks(left_iconr).subscribe {
            Utz.hideKeyBoard(this@AuthResetActivity)
            finish()
        }.let { disposable.add(it) }

        viewModel.isLoading.subscribe {
            // In stage 2, reset and confirm stay disabled even after loading ends, while btnChange
            // follows only the loading flag.
            btnReset.isEnabled = !it && viewModel.availStage.value != 2
            btnConfirm.isEnabled = !it && viewModel.availStage.value != 2
            btnChange.isEnabled = !it
            spinnerr.visibility = if (it) View.VISIBLE else View.GONE
        }.let { disposable.add(it) }

        viewModel.availStage.subscribe {
            // Stage 0 has no branch, so the initial layout stands. Stage 1 reveals the code field
            // and confirm button and relabels reset as resend. Stage 2 shows the change layer and
            // dims the earlier buttons.
            when (it) {
                1 -> {
                    btnConfirm.visibility = View.VISIBLE
                    edtCode.visibility = View.VISIBLE
                    btnReset.text = getString(R.string.resend)
                }
                2 -> {
                    layerChange.visibility = View.VISIBLE
                    btnReset.isEnabled = false
                    btnReset.alpha = 0.5F
                    btnConfirm.isEnabled = false
                    btnConfirm.alpha = 0.5F
                }
            }
        }.let { disposable.add(it) }

        // Taps closer than 300 ms collapse into one, handled 300 ms after the last tap on the main
        // thread.
        RxView.clicks(btnReset)
                .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    tvError2.text = ""
                    Utz.hideKeyBoard(this@AuthResetActivity)
                    // Once the password step is reached, a late reset click is ignored.
                    if (viewModel.availStage.value == 2) return@subscribe
                    viewModel.isLoading.onNext(true)
                    // The !! relies on the subject holding a value, which the initial emission of
                    // textChanges supplies during onCreate.
                    val mail: String = viewModel.mails.value!!
                    val name: String = viewModel.names.value!!
                    ETUser.requestResetPassword(mail, name, object: ResAsyncCallback<Boolean> {
                        override fun OK(result: Boolean) {
                            viewModel.isLoading.onNext(false)
                            if (result) {
                                bus.user.mail = mail
                                bus.user.name = name
                                viewModel.availStage.onNext(1)
                            } else { Toast.makeText(this@AuthResetActivity, getString(R.string.fail_reset), Toast.LENGTH_SHORT).show() }
                        }

                        override fun Fail(errStr: String) {
                            viewModel.isLoading.onNext(false)
                            tvError2.text = errStr
                        }
                    })
                }.let { disposable.add(it) }

        RxView.clicks(btnConfirm)
                .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    tvError2.text = ""
                    Utz.hideKeyBoard(this@AuthResetActivity)
                    viewModel.isLoading.onNext(true)
                    // The typed code is stored as the bus user's password before signIn is called
                    // on that same user.
                    bus.user.password = edtCode.text.toString()
                    bus.user.signIn(this, object: ResAsyncCallback<ETUser> {
                        override fun OK(result: ETUser) {
                            viewModel.isLoading.onNext(false)
                            // The user returned by signIn replaces the bus user, so changePassword
                            // in stage 2 runs on the signed-in user.
                            bus.user = result
                            viewModel.availStage.onNext(2) // Change password
                        }

                        override fun Fail(errStr: String) {
                            viewModel.isLoading.onNext(false)
                            tvError2.text = errStr
                        }
                    })
                }.let { disposable.add(it) }

        RxView.clicks(btnChange)
                .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    tvError2.text = ""
                    Utz.hideKeyBoard(this@AuthResetActivity)
                    viewModel.isLoading.onNext(true)
                    // Only newPasswords is sent; confirmNewPasswords feeds the view model but is
                    // not read here.
                    val s = viewModel.newPasswords.value!!
                    bus.user.changePassword(s, this@AuthResetActivity, object :ResAsyncCallback<Boolean> {
                        override fun OK(result: Boolean) {
                            viewModel.isLoading.onNext(false)
                            if (result)  {
                                Toast.makeText(this@AuthResetActivity, getString(R.string.pw_has_reset), Toast.LENGTH_SHORT)
                                        .show()
                                // A 1000 ms delay lets the toast show before the screen closes
                                // with its result.
                                Observable.timer(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                        .subscribe {
                                            val sdata = Intent()
                                            // The "to" extra tells the caller which page to open:
                                            // Main for a verified user, Verifi otherwise.
                                            sdata.putExtra("to",if (bus.user.isVerified) AuthPageNumber.Main.v else AuthPageNumber.Verifi.v)
                                            setResult(Activity.RESULT_OK, sdata)
                                            finish()
                                        }.let { disposable.add(it) }
                            } else { tvError2.text = ApiUtz.REQ_FAIL_ERR_STR }

                        }
                        override fun Fail(errStr: String) { viewModel.isLoading.onNext(false); tvError2.text = errStr }
                    })

                }.let { disposable.add(it) }

        // These setText calls run after the textChanges subscriptions are in place, so the
        // prefilled values also reach the view model streams.
        edtEamil.setText(bus.user.mail ?: "")
        edtName.setText(bus.user.name ?: "")

    }

    override fun onDestroy() {
        // Clearing disposes every subscription, including a pending timer, so finish and setResult
        // cannot run after destruction.
        disposable.clear()
        super.onDestroy()
    }
}
