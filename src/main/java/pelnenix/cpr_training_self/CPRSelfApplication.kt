/*
 * Application subclass whose onCreate, after the platform setup, hands a launch message under its
 * tag to Print.e.
 */
package pelnenix.cpr_training_self

import android.app.Application

import pelnenix.cpr_training_self.utils.Print

class CPRSelfApplication : Application() {

    companion object {
        private var TAG = "CPR_SELF_APP"
    }

    override fun onCreate() {
        super.onCreate()
        Print.e(CPRSelfApplication.TAG, "App lauched!")
    }
}
