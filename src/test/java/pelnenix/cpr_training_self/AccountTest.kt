package pelnenix.cpr_training_self

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pelnenix.cpr_training_self.activity.AuthResetActivity
import pelnenix.cpr_training_self.activity.AuthSignInActivity
import pelnenix.cpr_training_self.activity.AuthSignUpActivity
import pelnenix.cpr_training_self.activity.AuthVerifActivity
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.api.ApiAuth
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.service.MyFirebaseInstanceIDService
import pelnenix.start.Host
import stubs.server.DataServer
import java.time.Duration

/** J2 sign up, J3 sign in, J4 e-mail verification, J5 password reset, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        /**
         * A getter, so each read gives the application of the test that is running now.
         */
        val app get() = RuntimeEnvironment.getApplication()

        /** The server, and the process-wide state of a freshly started app. */
        fun fresh() {
            DataServer.start()
            // Host.start clears MyFirebaseInstanceIDService.token, so the token must be set after
            // it.
            Host.start()
            // The token that onTokenRefresh keeps on a device; here no Google Play services issue one.
            MyFirebaseInstanceIDService.token = "device-token"
        }

        /**
         * Moves only the looper's clock and runs the work that falls due; unlike Host.advance, it
         * does not wait for wall time.
         */
        fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /**
         * Each call gives a mail the server has not seen, so users from earlier sign-ups do not
         * collide.
         */
        fun newMail() = "u${System.nanoTime()}@test.example"

        /**
         * A blocking query; data!! throws when the request fails.
         */
        fun serverUsers(mail: String) = ApiData.findAction<ETUser>(JSONObject().put("mail", mail), null).data!!

        /**
         * Waits until the latest toast shows that string resource; it fails after waitFor's ten
         * seconds.
         */
        fun toasted(text: Int) = Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(text) }

        /** A user made through ETUser.signUp, as the sign-up screen makes one. */
        fun signedUp(mail: String, verified: Boolean = false): ETUser {
            var user: ETUser? = null
            ETUser.signUp(ETUser().apply { name = "Ann"; this.mail = mail; password = "secret1" }, app,
                    object : ResAsyncCallback<ETUser> {
                        override fun OK(result: ETUser) { user = result }
                        // Any failed sign-up ends the test here.
                        override fun Fail(errStr: String) = throw AssertionError(errStr)
                    })
            Host.waitFor { user != null }
            if (verified) {
                // The code the server recorded is confirmed through the API directly, not through
                // the verification screen.
                ApiAuth.sendVerifCode("ETUser", mail)
                assertTrue(ApiAuth.confirmCode("ETUser", mail, DataServer.codeFor(mail)!!).data!!)
            }
            return user!!
        }

        fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

        fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

        fun Activity.tap(id: Int, debounce: Long = 0) {
            // The debounce is then let pass on the looper's clock, so the click's delayed reaction
            // runs.
            findViewById<View>(id).performClick()
            later(debounce)
        }

        /**
         * Takes the next started activity off the shadow's queue, so a second call gives the one
         * after it.
         */
        fun Activity.next(): String = shadowOf(this).nextStartedActivity.component!!.className

        /** Types into the sign-in screen and taps login; returns when the request has ended. */
        fun signIn(mail: String, password: String, intent: Intent? = null): AuthSignInActivity {
            val screen = Robolectric.buildActivity(AuthSignInActivity::class.java, intent).setup().get()
            screen.type(R.id.edtEamilInput, mail)
            screen.type(R.id.edtPwInput, password)
            screen.tap(R.id.btnLogin, 500)
            // The spinner is hidden when the request ends, whether it succeeds or fails.
            Host.waitFor { screen.findViewById<View>(R.id.spinnerin).visibility == View.GONE }
            return screen
        }
    }

    @Before
    fun setUp() = fresh()

    @Test
    fun signUpFromSignInThenSameMailRefused() {
        val mail = newMail()
        val signIn = Robolectric.buildActivity(AuthSignInActivity::class.java).setup().get()
        signIn.tap(R.id.tvSignup, 300)
        // Sign-up is opened for a result; the result is handed back to sign-in by hand below.
        val started = shadowOf(signIn).nextStartedActivityForResult
        val up = Robolectric.buildActivity(AuthSignUpActivity::class.java, started.intent).setup().get()
        val button = up.findViewById<View>(R.id.btnSignUp)
        assertFalse(button.isEnabled)
        up.type(R.id.edtEmail, mail)
        up.type(R.id.edtPw, "secret1")
        // With only the mail and password typed the button stays off; it needs the name too.
        assertFalse(button.isEnabled)
        up.type(R.id.edtNm, "Ann")
        up.tap(R.id.btnSignUp)
        toasted(R.string.signup)
        // Lets the screen's delayed steps after the toast run before the server and the result are
        // read.
        later(1000)
        assertEquals("Ann", serverUsers(mail).single().name)
        shadowOf(signIn).receiveResult(started.intent, shadowOf(up).resultCode, shadowOf(up).resultIntent)
        // A user who has just signed up is unverified, so sign-in goes on to verification.
        assertEquals(AuthVerifActivity::class.java.name, signIn.next())

        val again = Robolectric.buildActivity(AuthSignUpActivity::class.java).setup().get()
        again.type(R.id.edtNm, "Bob")
        again.type(R.id.edtEmail, mail)
        again.type(R.id.edtPw, "secret2")
        again.tap(R.id.btnSignUp)
        Host.waitFor { again.text(R.id.tvError) != "" }
        assertEquals("User already exists with given email addres...", again.text(R.id.tvError))
        // The refused sign-up leaves exactly one row for the mail.
        assertEquals(1, serverUsers(mail).size)
    }

    @Test
    fun signInSendsVerifiedUserToMainAndUnverifiedToVerification() {
        // Runs once for a verified user, who goes to MainActivity, and once for an unverified one,
        // who goes to verification, each with a new mail.
        for ((verified, next) in listOf(true to MainActivity::class.java, false to AuthVerifActivity::class.java)) {
            val mail = newMail()
            signedUp(mail, verified)
            val screen = signIn(mail, "secret1")
            toasted(R.string.signin)
            later(1000)
            assertEquals(next.name, screen.next())
            assertTrue(Bus.getSharedBus(app).user.isIn())
            // the user is kept on the device, its password not
            assertEquals(mail, app.getSharedPreferences("ET_USER", 0).getString("mail", null))
            // The mail is saved in the preferences, and no password entry is written.
            assertFalse(app.getSharedPreferences("ET_USER", 0).contains("password"))
        }
    }

    @Test
    fun signInKeepsLoginOffForInvalidInputAndRefusesWrongPassword() {
        val mail = newMail()
        signedUp(mail)
        val screen = Robolectric.buildActivity(AuthSignInActivity::class.java).setup().get()
        val login = screen.findViewById<View>(R.id.btnLogin)
        assertFalse(login.isEnabled)
        // A mail without "@" keeps login off even with a seven-character password.
        screen.type(R.id.edtEamilInput, "u.test.example")
        screen.type(R.id.edtPwInput, "wrong12")
        assertFalse(login.isEnabled)
        screen.type(R.id.edtEamilInput, mail)
        // A five-character password keeps login off; "wrong12" on the next line turns it on.
        screen.type(R.id.edtPwInput, "wrong")
        assertFalse(login.isEnabled)
        screen.type(R.id.edtPwInput, "wrong12")
        assertTrue(login.isEnabled)
        screen.tap(R.id.btnLogin, 500)
        Host.waitFor { screen.text(R.id.tvErrorin) != "" }
        // A password the server rejects shows this message and leaves no user signed in.
        assertEquals("Fail to Sign in. Please check your email address or password.", screen.text(R.id.tvErrorin))
        assertFalse(Bus.getSharedBus(app).user.isIn())
    }

    @Test
    fun verificationSendsCodeOnOpenResendsAndChecksIt() {
        val mail = newMail()
        Bus.getSharedBus(app).user = signedUp(mail)
        val first = Robolectric.buildActivity(AuthVerifActivity::class.java).setup().get()
        // Opening the screen sends a code; this waits until the server has recorded it.
        Host.waitFor { DataServer.codeFor(mail) != null }
        first.tap(R.id.verifLaterBtn, 500)
        assertEquals(MainActivity::class.java.name, first.next())

        // The code from the first open, so the wait below can see that the second open sent a new
        // one.
        val sent = DataServer.codeFor(mail)
        val screen = Robolectric.buildActivity(AuthVerifActivity::class.java).setup().get()
        Host.waitFor { DataServer.codeFor(mail) != sent }
        // Resend sends another code, so the code typed later is the one read after it.
        screen.tap(R.id.tvResend, 500)
        toasted(R.string.new_code_sent)
        screen.type(R.id.edtCode, "wrong")
        screen.tap(R.id.btnVerify, 500)
        Host.waitFor { screen.text(R.id.tvError) != "" }
        // A wrong code shows the general request-failure text and leaves the row unverified.
        assertEquals(ApiUtz.REQ_FAIL_ERR_STR, screen.text(R.id.tvError))
        assertFalse(serverUsers(mail).single().isVerified)
        screen.type(R.id.edtCode, DataServer.codeFor(mail)!!)
        screen.tap(R.id.btnVerify, 500)
        toasted(R.string.code_confirm)
        assertTrue(serverUsers(mail).single().isVerified)
        // A confirmed code is saved on the device as well as on the server.
        assertTrue(app.getSharedPreferences("ET_USER", 0).getBoolean("isVerified", false))
        later(1000)
        assertEquals(MainActivity::class.java.name, screen.next())
    }

    @Test
    fun resetInThreeStagesThenSignInWithNewPassword() {
        val mail = newMail()
        signedUp(mail)
        val signIn = Robolectric.buildActivity(AuthSignInActivity::class.java).setup().get()
        signIn.tap(R.id.tvResetPw, 300)
        val started = shadowOf(signIn).nextStartedActivityForResult
        val reset = Robolectric.buildActivity(AuthResetActivity::class.java, started.intent).setup().get()
        reset.type(R.id.edtEamil, mail)
        reset.type(R.id.edtName, "Ann")
        reset.tap(R.id.btnReset, 300)
        // Each stage's views appear only after the one before succeeds: the code field, then the
        // change layer.
        Host.waitFor { reset.findViewById<View>(R.id.edtCode).visibility == View.VISIBLE }
        reset.type(R.id.edtCode, DataServer.codeFor(mail)!!)
        reset.tap(R.id.btnConfirm, 300)
        Host.waitFor { reset.findViewById<View>(R.id.layerChange).visibility == View.VISIBLE }
        reset.type(R.id.edtNewPw, "fresh12")
        reset.type(R.id.edtConfirmNewPw, "fresh13")
        // Passwords that do not match keep the change button off.
        assertFalse(reset.findViewById<View>(R.id.btnChange).isEnabled)
        reset.type(R.id.edtConfirmNewPw, "fresh12")
        reset.tap(R.id.btnChange, 300)
        toasted(R.string.pw_has_reset)
        later(1000)
        shadowOf(signIn).receiveResult(started.intent, shadowOf(reset).resultCode, shadowOf(reset).resultIntent)
        // The user is still unverified, so the result sends sign-in on to verification.
        assertEquals(AuthVerifActivity::class.java.name, signIn.next())

        // Signing in with the new password proves the server stored it.
        signIn(mail, "fresh12")
        toasted(R.string.signin)
    }

    @Test
    fun resetWithWrongNameStaysAtFirstStage() {
        val mail = newMail()
        signedUp(mail)
        val reset = Robolectric.buildActivity(AuthResetActivity::class.java).setup().get()
        reset.type(R.id.edtEamil, mail)
        reset.type(R.id.edtName, "Bob")
        reset.tap(R.id.btnReset, 300)
        Host.waitFor { reset.text(R.id.tvError2) != "" }
        // A name that does not match the mail stops the reset at the first stage: no code field,
        // and the password is unchanged.
        assertEquals(View.GONE, reset.findViewById<View>(R.id.edtCode).visibility)
        assertEquals(1, serverUsers(mail).count { it.password == "secret1" })
    }

    @Test
    fun accountCallsWithoutTheirFieldsFailBeforeAnyRequest() {
        // Errors are collected in the order the calls fail.
        val errors = mutableListOf<String>()
        val boolCallback = object : ResAsyncCallback<Boolean> {
            override fun OK(result: Boolean) = throw AssertionError()
            override fun Fail(errStr: String) { errors += errStr }
        }
        ETUser().signIn(app, object : ResAsyncCallback<ETUser> {
            override fun OK(result: ETUser) = throw AssertionError()
            override fun Fail(errStr: String) { errors += errStr }
        })
        ETUser().confirmCode("123456", app, boolCallback)
        ETUser().apply { mail = newMail() }.changePassword("fresh12", app, boolCallback)
        ETUser().changeUserName(app, "Zoe", boolCallback)
        // The list is checked right after the calls with no waiting, so every failure came back
        // synchronously. The first three calls give the format message and changeUserName gives
        // "Fail..".
        assertEquals(List(3) { "Invalid format of input parameters" } + "Fail..", errors)
    }
}
