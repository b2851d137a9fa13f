/*
 * Holds the signed-in user id and the Firebase instance-ID token in companion fields shared across
 * the process, and registers the pair through NotStt.handleToken once both are set. Callers set
 * userId and then call handleToken, which fetches the token itself if it is still missing.
 * onTokenRefresh stores a new token and goes down the same path. A non-null result from NotStt
 * becomes NotStt.instance.
 */
package pelnenix.cpr_training_self.service

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import pelnenix.cpr_training_self.utils.Print
import pelnenix.credo_edu.model.NotStt

class MyFirebaseInstanceIDService: FirebaseInstanceIdService() {
    companion object {
        private val TAG = MyFirebaseInstanceIDService::class.java.simpleName
        var userId : String? = null
        var token : String? = null
        fun handleToken() {
            Print.e(TAG, "handle token called, userId: $userId and has token: ${token != null}")
            // The token is fetched only after a user is known, so a call made before login does
            // nothing.
            if (userId != null && token == null) {
                token = FirebaseInstanceId.getInstance().token
                if (token != null) Print.e(
                    TAG,
                    "token is null, so i load it intently"
                )
            }
            if (userId != null && token != null) {
                Print.e(TAG, "let's handle token,,,")
                // The `!!` is needed because these are mutable companion vars, which the compiler
                // cannot smart-cast even after the null check above.
                NotStt.handleToken(userId!!, token!!) {
                    if (it != null)
                        NotStt.instance = it
                }
            }
        }

    }
    override fun onCreate() {
        super.onCreate()
    }
    /**
     * This runs when Firebase issues a new token. If no userId is set yet, handleToken keeps the
     * token and registers it later.
     */
    override fun onTokenRefresh() {
        super.onTokenRefresh()
        val refreshedToken = FirebaseInstanceId.getInstance().token
        if (refreshedToken != null) {
            token = refreshedToken
            handleToken()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
    }
}
